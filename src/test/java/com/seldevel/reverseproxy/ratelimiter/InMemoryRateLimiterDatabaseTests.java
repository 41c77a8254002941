/*
 * Tests the in-memory token bucket directly. One test covers refill timing with a rate of 1 and a
 * capacity of 1. The other checks that 4000 parallel callers against a capacity of 1000 never take
 * more tokens than the bucket holds.
 */
package com.seldevel.reverseproxy.ratelimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldevel.reverseproxy.ratelimiter.InMemoryRateLimiterDatabase.Keys;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class InMemoryRateLimiterDatabaseTests {

  @Test
  void refillsAfterASecondAndNotBefore() throws InterruptedException {
    InMemoryRateLimiterDatabase database = new InMemoryRateLimiterDatabase();
    Keys keys = new Keys("client.tokens", "client.timestamp");
    // Starts just past a second's boundary, as the bucket counts whole seconds.
    Thread.sleep(1020 - System.currentTimeMillis() % 1000);
    // Trace: the first call at about .020 s takes the only token. At about .520 s the second is
    // still in the same second and is denied. At about 1.120 s the third is in the next second,
    // with one token refilled.
    assertTrue(database.limit(keys, 1, 1, 1).blockLast().isAllowed());
    Thread.sleep(500);
    assertFalse(database.limit(keys, 1, 1, 1).blockLast().isAllowed());
    Thread.sleep(600);
    assertTrue(database.limit(keys, 1, 1, 1).blockLast().isAllowed());
  }

  @Test
  void concurrentRequestsTakeNoMoreThanTheBucketHolds() throws InterruptedException {
    InMemoryRateLimiterDatabase database = new InMemoryRateLimiterDatabase();
    Keys keys = new Keys("client.tokens", "client.timestamp");
    AtomicInteger allowed = new AtomicInteger();
    // Runs within one second, so no token is refilled on the way.
    Thread.sleep(1020 - System.currentTimeMillis() % 1000);
    // The parallel stream spreads the calls over several threads. Exactly 1000 may pass only if
    // each check-and-take is atomic for the key.
    IntStream.range(0, 4000).parallel().forEach(i -> {
      if(database.limit(keys, 1, 1000, 1).blockLast().isAllowed()) {
        allowed.incrementAndGet();
      }
    });
    // Neither more nor fewer: a lost update would show as more than 1000, and a spurious denial as
    // fewer.
    assertEquals(1000, allowed.get());
  }
}
