/*
 * Keeps token-bucket state in two concurrent maps keyed by caller-supplied strings: one holds the
 * tokens left, the other the second of the last call. limit is synchronized, so each read, refill,
 * deduct and write runs as one step, and concurrent calls cannot both spend the same tokens. Each
 * call returns a one-element Flux holding whether the request passed and how many tokens remain.
 */
package com.seldevel.reverseproxy.ratelimiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reactor.core.publisher.Flux;

public class InMemoryRateLimiterDatabase {

  private final Map<String, Long> tokenStore;
  private final Map<String, Long> timestampStore;
    
  public InMemoryRateLimiterDatabase() {
    this.tokenStore = new ConcurrentHashMap<>();
    this.timestampStore = new ConcurrentHashMap<>();
  }

  public synchronized Flux<Result> limit(Keys keys, long rate, long capacity, long requested) {
    // In seconds, like fillTime, ttl and the rate (tokens per second).
    long now = System.currentTimeMillis() / 1000L;
    // Integer division: capacity 10, rate 2 gives fillTime 5 and ttl 10.
    long fillTime = capacity/rate;
    long ttl = fillTime * 2L;

    // A key never seen before starts with a full bucket.
    long lastTokens = tokenStore.getOrDefault(keys.getTokenKey(), capacity);

    long lastRefreshed = timestampStore.getOrDefault(keys.getTimestampKey(), 0L);

    // A bucket idle for more than ttl seconds resets to full. A new key has lastRefreshed 0 and so
    // also counts as expired.
    boolean expired = lastRefreshed < now - ttl;
    if (expired) {
      lastTokens = capacity;
      lastRefreshed = 0L;
    }
    
    // Example with capacity 10 and rate 2: 3 tokens left and 2 seconds since the last call give
    // min(10, 3 + 4) = 7, and requesting 1 passes and leaves 6. The max keeps a backward clock
    // step from removing tokens.
    long delta = Math.max(0L, now - lastRefreshed);
    long filledTokens = Math.min(capacity, lastTokens + (delta * rate));
    boolean allowed = filledTokens >= requested;
    long newTokens = filledTokens;
    long allowedNum = 0L;
    if (allowed) {
      newTokens = filledTokens - requested;
      allowedNum = 1L;
    }

    // The timestamp moves to now even when the request is denied; this loses nothing because the
    // refill up to now is already counted in newTokens.
    tokenStore.put(keys.getTokenKey(), newTokens);
    timestampStore.put(keys.getTimestampKey(), now);
    return Flux.just(new Result(allowedNum, newTokens));
  }

  /**
   * allowedNum is 1 when the request passed and 0 when it did not; newTokens is the bucket level
   * after the call.
   */
  public static class Result {
    private final long allowedNum;
    private final long newTokens;

    public Result() {
      this(0L, 0L);
    }

    public Result(long allowedNum, long newTokens) {
      this.allowedNum = allowedNum;
      this.newTokens = newTokens;
    }

    /**
     * Adds both fields; isAllowed tests for exactly 1, so a merge of two allowed results, with
     * allowedNum 2, does not count as allowed.
     */
    public Result merge(Result other) {
      return new Result(this.allowedNum + other.allowedNum, this.newTokens + other.newTokens);
    }

    public long getAllowedNum() {
      return allowedNum;
    }

    public long getTokensLeft() {
      return newTokens;
    }

    public boolean isAllowed() {
      return allowedNum == 1L;
    }
  }

  /**
   * Names the two map entries of one bucket; limit uses each string exactly as given, so separate
   * buckets need distinct keys.
   */
  public static class Keys {
    private final String tokenKey;
    private final String timestampKey;

    public Keys(String tokenKey, String timestampKey) {
      this.tokenKey = tokenKey;
      this.timestampKey = timestampKey;
    }

    public String getTokenKey() {
      return tokenKey;
    }

    public String getTimestampKey() {
      return timestampKey;
    }
  }
}
