/*
 * Builds the WebFlux security filter chain. CSRF protection and Spring Security's own CORS
 * handling are switched off, and requests get an anonymous authentication. The chain sets the
 * response security headers: same-origin framing, HSTS and a strict-origin-when-cross-origin
 * referrer policy.
 */
package com.seldevel.reverseproxy;

import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.header.ReferrerPolicyServerHttpHeadersWriter;
import org.springframework.security.web.server.header.XFrameOptionsServerHttpHeadersWriter;

@Configuration
@EnableWebFluxSecurity
public class SecurityConfig {

  @Bean
  public SecurityWebFilterChain springSecurityFilterChain(ServerHttpSecurity http) {
    // Spring Security's CORS support is disabled so that the Access-Control headers are left to
    // CorsHeadersFilter and its origin resolver.
    return http
      .csrf(csrf -> csrf.disable())
      .cors(cors -> cors.disable())
      .anonymous(Customizer.withDefaults())
      .headers(headers -> headers
        .frameOptions()
          .mode(XFrameOptionsServerHttpHeadersWriter.Mode.SAMEORIGIN)
        .hsts()
          .includeSubdomains(Constants.StrictTransportSecurity.INCLUDE_SUBDOMAINS)
          .maxAge(Constants.StrictTransportSecurity.MAX_AGE)
          .and()
        .referrerPolicy(ReferrerPolicyServerHttpHeadersWriter.ReferrerPolicy.STRICT_ORIGIN_WHEN_CROSS_ORIGIN))
      .build();
  }

  /**
   * Holds the HSTS settings as private constants so the builder call above reads as configuration.
   */
  private static class Constants {
    private static class StrictTransportSecurity {
      private static final boolean INCLUDE_SUBDOMAINS = true;
      /**
       * 31536000 seconds is 365 days; for that long, browsers that received the header use HTTPS
       * for this host and, with INCLUDE_SUBDOMAINS, for its subdomains.
       */
      private static final Duration MAX_AGE = Duration.ofSeconds(31536000);
    }
  }

}
