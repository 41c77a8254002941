/*
 * Decides for each route and client id whether a request may pass by taking one token from a
 * bucket kept in an InMemoryRateLimiterDatabase, and reports the tokens left in the
 * X-RateLimit-Remaining header. AbstractRateLimiter binds each route's replenishRate and
 * burstCapacity into a Config. The database's limit call emits results that are folded with
 * Result::merge into one, then mapped to the gateway's Response.
 */
package com.seldevel.reverseproxy.ratelimiter;

import com.seldevel.reverseproxy.ratelimiter.InMemoryRateLimiterDatabase.Keys;
import com.seldevel.reverseproxy.ratelimiter.InMemoryRateLimiterDatabase.Result;

import java.util.Map;

import org.springframework.cloud.gateway.filter.ratelimit.AbstractRateLimiter;
import org.springframework.cloud.gateway.support.ConfigurationService;

import reactor.core.publisher.Mono;

/**
 * Token-bucket limiter per client key, backed by InMemoryRateLimiterDatabase; route args are read
 * under "in-memory-rate-limiter".
 */
public class InMemoryRateLimiter extends AbstractRateLimiter<InMemoryRateLimiter.Config> {

  public static final String CONFIGURATION_PROPERTY_NAME = "in-memory-rate-limiter";
  public static final String REMAINING_HEADER = "X-RateLimit-Remaining";

  /**
   * Bucket state belongs to this limiter instance and lives only in process memory.
   */
  private final InMemoryRateLimiterDatabase database = new InMemoryRateLimiterDatabase();

  public InMemoryRateLimiter(ConfigurationService configService) {
    super(Config.class, CONFIGURATION_PROPERTY_NAME, configService);
  }

  @Override
  public Mono<Response> isAllowed(String routeId, String id) {
    // The config map is filled by AbstractRateLimiter from route args; a route without args under
    // this name fails here instead of passing every request.
    Config config = getConfig().get(routeId);
    if(config == null) {
      throw new IllegalArgumentException("No Configuration found for route " + routeId);
    }
    Keys keys = new Keys("in_memory_rate_limiter." + id + ".tokens", "in_memory_rate_limiter." + id + ".timestamp");
    // Each request asks for one token; the fold starts from an empty Result, so the map step
    // always gets a value even if nothing is emitted.
    return database.limit(keys, config.getReplenishRate(), config.getBurstCapacity(), 1L)
      .reduce(new Result(), Result::merge)
      .map(result -> new Response(result.isAllowed(), Map.of(REMAINING_HEADER, String.valueOf(result.getTokensLeft()))));
  }

  public static class Config {
    private long replenishRate;
    private long burstCapacity;

    public long getReplenishRate() {
      return replenishRate;
    }

    public void setReplenishRate(long replenishRate) {
      this.replenishRate = replenishRate;
    }

    public long getBurstCapacity() {
      return burstCapacity;
    }

    public void setBurstCapacity(long burstCapacity) {
      this.burstCapacity = burstCapacity;
    }
  }
}
