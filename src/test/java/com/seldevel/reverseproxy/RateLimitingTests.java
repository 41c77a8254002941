/*
 * Boots the gateway against a loopback downstream with one route whose RequestRateLimiter filter
 * uses this limiter, then sends three requests in quick succession. With a burst of 2 and a refill
 * of 1 per second, the first two pass and the third is refused with 429. The check also asserts
 * that a rejected response still carries CORS headers.
 */
package com.seldevel.reverseproxy;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The route is given whole, as Spring replaces a list whole, with replenishRate 1 and
 * burstCapacity 2.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
  "server.address=127.0.0.1",
  "spring.cloud.gateway.server.webflux.routes[0].id=downstream",
  "spring.cloud.gateway.server.webflux.routes[0].uri=${spp.downstreamUri}",
  "spring.cloud.gateway.server.webflux.routes[0].predicates[0]=Path=/**",
  "spring.cloud.gateway.server.webflux.routes[0].filters[0].name=RequestRateLimiter",
  "spring.cloud.gateway.server.webflux.routes[0].filters[0].args.in-memory-rate-limiter.replenishRate=1",
  "spring.cloud.gateway.server.webflux.routes[0].filters[0].args.in-memory-rate-limiter.burstCapacity=2" })
class RateLimitingTests {

  // Static, so the server is running and has a port before the @DynamicPropertySource method below
  // reads it.
  private static final HttpServer downstream = ReverseProxyApplicationTests.startDownstream();

  @Autowired
  private WebTestClient client;

  @LocalServerPort
  private int port;

  @DynamicPropertySource
  static void gatewayProperties(DynamicPropertyRegistry registry) {
    // This supplies the ${spp.downstreamUri} placeholder in the route's uri property.
    registry.add("spp.downstreamUri", () -> "http://127.0.0.1:" + downstream.getAddress().getPort());
  }

  @Test
  void answers429WithCorsHeadersWhenTheClientsBucketIsEmpty() throws InterruptedException {
    // Starts just past a second's boundary, as the bucket counts whole seconds.
    Thread.sleep(1020 - System.currentTimeMillis() % 1000);
    // Trace: the bucket starts full at 2, so the first request leaves 1 and the second leaves 0.
    // Both fall within the same second, so no token is refilled in between.
    client.get().uri("/").exchange().expectStatus().isEqualTo(202).expectHeader().valueEquals("X-RateLimit-Remaining", "1");
    client.get().uri("/").exchange().expectStatus().isEqualTo(202).expectHeader().valueEquals("X-RateLimit-Remaining", "0");
    // The third request finds no token, so it gets 429. No Origin header is sent, so the expected
    // Allow-Origin is the proxy's own origin.
    client.get().uri("/").exchange()
      .expectStatus().isEqualTo(429)
      .expectHeader().valueEquals("Access-Control-Allow-Origin", "http://localhost:" + port);
  }
}
