/*
 * Tests the resolver that maps a request's Origin header to an Access-Control-Allow-Origin value,
 * reading the whitelist from a file path. A listed origin is echoed back. Any other origin, and
 * every origin when the file is missing or empty, gets the request's own origin.
 */
package com.seldevel.reverseproxy.cors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;

class WhitelistAllowOriginResolverTests {

  private static final String OWN_ORIGIN = "https://proxy.example";

  private static String resolve(WhitelistAllowOriginResolver resolver, String origin) {
    // The mock request's URL is under OWN_ORIGIN, which is the value the resolver falls back to.
    return resolver.resolve(MockServerHttpRequest.get(OWN_ORIGIN + "/page").header("Origin", origin).build());
  }

  @Test
  void acceptsOriginsSplitOnCommasAcrossLinesAndTrimmed(@TempDir Path dir) throws IOException {
    Path file = Files.writeString(dir.resolve("whitelist"), "http://a.example,\n  https://b.example , http://c.example\n");
    WhitelistAllowOriginResolver resolver = new WhitelistAllowOriginResolver(file.toString());
    assertEquals("http://a.example", resolve(resolver, "http://a.example"));
    assertEquals("https://b.example", resolve(resolver, "https://b.example"));
    assertEquals("http://c.example", resolve(resolver, "http://c.example"));
    assertEquals(OWN_ORIGIN, resolve(resolver, "http://d.example"));
  }

  @Test
  void missingOrEmptyFileLeavesOnlyThisServersOrigin(@TempDir Path dir) throws IOException {
    Path empty = Files.writeString(dir.resolve("empty"), "");
    // Both a missing path and an empty file must construct without error and leave only this
    // server's origin allowed.
    for(Path file : new Path[] {dir.resolve("missing"), empty}) {
      WhitelistAllowOriginResolver resolver = new WhitelistAllowOriginResolver(file.toString());
      assertEquals(OWN_ORIGIN, resolve(resolver, "http://a.example"));
      assertEquals(OWN_ORIGIN, resolve(resolver, OWN_ORIGIN));
    }
  }
}
