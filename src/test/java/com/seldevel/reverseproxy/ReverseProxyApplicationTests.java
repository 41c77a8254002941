/*
 * End-to-end tests of the proxy under its default route. A loopback HttpServer echoes what it
 * receives, and the gateway is pointed at it through spp.downstreamUri. A temporary whitelist file
 * is passed as spp.cors.whitelistFile. The tests check that method, path and body are forwarded.
 * They check the security headers, with HSTS only on https. They also check CORS for whitelisted
 * and unlisted origins and for a preflight.
 */
package com.seldevel.reverseproxy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "server.address=127.0.0.1")
class ReverseProxyApplicationTests {

  /**
   * Started when the class loads, so its port is known when gatewayProperties registers the
   * downstream URI.
   */
  private static final HttpServer downstream = startDownstream();

  @Autowired
  private WebTestClient client;

  @Autowired
  private ApplicationContext context;

  @LocalServerPort
  private int port;

  @DynamicPropertySource
  static void gatewayProperties(DynamicPropertyRegistry registry) throws IOException {
    // The mix of a comma, a newline and a leading space means both origins match only if the
    // resolver splits and trims them.
    Path whitelist = Files.writeString(Files.createTempFile("whitelist", ".txt"), "http://allowed.example,\n https://two.example\n");
    registry.add("spp.downstreamUri", () -> "http://127.0.0.1:" + downstream.getAddress().getPort());
    registry.add("spp.cors.whitelistFile", whitelist::toString);
  }

  /**
   * A downstream service on a free loopback port; it answers 202 with the method, path and body
   * it got, and an X-Downstream header.
   */
  static HttpServer startDownstream() {
    try {
      // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
        // The echo has the form "METHOD path body", so an empty body leaves a trailing space.
        String received = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
          + new String(exchange.getRequestBody().readAllBytes());
        byte[] body = received.getBytes();
        exchange.getResponseHeaders().add("X-Downstream", "yes");
        // The length is fixed up front. In this API 0 would mean chunked, but the body always
        // holds at least two spaces.
        exchange.sendResponseHeaders(202, body.length);
        exchange.getResponseBody().write(body);
        // Closing the exchange completes the response; without it the client would wait for more
        // of the body.
        exchange.close();
      });
      server.start();
      return server;
    } catch(IOException e) {
      // Wrapped as unchecked because the static field initializers that call this cannot throw
      // checked exceptions.
      throw new UncheckedIOException(e);
    }
  }

  @Test
  void forwardsGetAndPostToTheDownstream() {
    // A GET carries no body, so the expected echo ends in a space, as in "GET /hello ".
    client.get().uri("/hello").exchange()
      .expectStatus().isEqualTo(202)
      .expectHeader().valueEquals("X-Downstream", "yes")
      .expectBody(String.class).isEqualTo("GET /hello ");
    client.post().uri("/form").bodyValue("a=1").exchange()
      .expectStatus().isEqualTo(202)
      .expectBody(String.class).isEqualTo("POST /form a=1");
  }

  @Test
  void writesSecurityHeaders() {
    // Plain http must not get HSTS. A second client bound directly to the context sends the same
    // request over an https base URL, which must get HSTS with a one-year max-age and
    // includeSubDomains.
    client.get().uri("/page").exchange()
      .expectStatus().isEqualTo(202)
      .expectHeader().valueEquals("X-Frame-Options", "SAMEORIGIN")
      .expectHeader().valueEquals("Referrer-Policy", "strict-origin-when-cross-origin")
      .expectHeader().doesNotExist("Strict-Transport-Security");
    // The rate limiter keys on the client's address, which a request made in memory lacks.
    WebTestClient.bindToApplicationContext(context)
      .webFilter((exchange, chain) -> chain.filter(exchange.mutate()
        .request(request -> request.remoteAddress(new InetSocketAddress("127.0.0.1", 40000))).build()))
      .configureClient().baseUrl("https://localhost").build()
      .get().uri("/page").exchange()
      .expectStatus().isEqualTo(202)
      .expectHeader().valueMatches("Strict-Transport-Security", "max-age=31536000\\b.*includeSubDomains");
  }

  @Test
  void writesCorsHeadersForWhitelistedOriginsAndPreflights() {
    // A simple request to a whitelisted origin gets Allow-Origin and Expose-Headers. Allow-Methods
    // is expected only on a preflight.
    client.get().uri("/page").header("Origin", "https://two.example").exchange()
      .expectStatus().isEqualTo(202)
      .expectHeader().valueEquals("Access-Control-Allow-Origin", "https://two.example")
      .expectHeader().valueEquals("Access-Control-Expose-Headers", "location, xsrf-token")
      .expectHeader().doesNotExist("Access-Control-Allow-Methods");
    // An origin missing from the whitelist gets the proxy's own origin back, so browsers reject
    // the cross-origin read.
    client.get().uri("/page").header("Origin", "http://unlisted.example").exchange()
      .expectHeader().valueEquals("Access-Control-Allow-Origin", "http://localhost:" + port);
    // OPTIONS with Access-Control-Request-Method is a CORS preflight; it must succeed and list the
    // allowed methods.
    client.options().uri("/page").header("Origin", "http://allowed.example").header("Access-Control-Request-Method", "PUT").exchange()
      .expectStatus().is2xxSuccessful()
      .expectHeader().valueEquals("Access-Control-Allow-Origin", "http://allowed.example")
      .expectHeader().valueEquals("Access-Control-Allow-Methods", "GET,POST,PUT,DELETE,OPTIONS");
  }
}
