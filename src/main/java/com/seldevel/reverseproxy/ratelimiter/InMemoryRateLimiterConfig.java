/*
 * Registers the in-memory rate limiter as the primary bean of its type, so it wins where several
 * candidates exist. Also registers a key resolver that groups requests by the caller's remote
 * host.
 */
package com.seldevel.reverseproxy.ratelimiter;

import org.springframework.cloud.gateway.filter.ratelimit.KeyResolver;
import org.springframework.cloud.gateway.support.ConfigurationService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import reactor.core.publisher.Mono;

@Configuration
public class InMemoryRateLimiterConfig {

  @Bean
  @Primary
  public InMemoryRateLimiter inMemoryRateLimiter(ConfigurationService configService) {
      return new InMemoryRateLimiter(configService);
  }

  @Bean
  public KeyResolver originKeyResolver() {
    // getHostName may do a reverse DNS lookup, and it returns the address text when no name is
    // found, so keys are host names or IP strings.
    return exchange -> Mono.just(exchange.getRequest().getRemoteAddress().getHostName());
  }
  
}
