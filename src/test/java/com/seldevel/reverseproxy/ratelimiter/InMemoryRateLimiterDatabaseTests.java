package com.seldevel.reverseproxy.ratelimiter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldevel.reverseproxy.ratelimiter.InMemoryRateLimiterDatabase.Keys;

import org.junit.jupiter.api.Test;

class InMemoryRateLimiterDatabaseTests {

  @Test
  void refillsAfterASecondAndNotBefore() throws InterruptedException {
    InMemoryRateLimiterDatabase database = new InMemoryRateLimiterDatabase();
    Keys keys = new Keys("client.tokens", "client.timestamp");
    // Starts just past a second's boundary, as the bucket counts whole seconds.
    Thread.sleep(1020 - System.currentTimeMillis() % 1000);
    assertTrue(database.limit(keys, 1, 1, 1).blockLast().isAllowed());
    Thread.sleep(500);
    assertFalse(database.limit(keys, 1, 1, 1).blockLast().isAllowed());
    Thread.sleep(600);
    assertTrue(database.limit(keys, 1, 1, 1).blockLast().isAllowed());
  }
}
