/*
 * Chooses the Access-Control-Allow-Origin value from a set of origins that is loaded once, in the
 * constructor, from a comma-separated file named by the property spp.cors.whitelistFile. The
 * request's Origin header is echoed back only when it is in that set or equals the origin the
 * request itself was addressed to. In every other case the request's own origin is returned, so an
 * unlisted caller never gets its origin echoed. The set is written only during construction and
 * only read by resolve afterwards.
 */
package com.seldevel.reverseproxy.cors;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

@Component
public class WhitelistAllowOriginResolver implements AllowOriginResolver {

  private static final Logger logger = LoggerFactory.getLogger(WhitelistAllowOriginResolver.class);
  private final Set<String> whitelistedOrigins = new HashSet<>();

  /**
   * The property defaults to null, which means no whitelist, and a missing file is also tolerated.
   * An I/O error while reading the file surfaces as WhitelistResolutionException, which stops the
   * bean from being created.
   */
  public WhitelistAllowOriginResolver(@Value("${spp.cors.whitelistFile:#{null}}") String whitelistFilePath) {
    loadWhitelist(whitelistFilePath);
  }

  private void loadWhitelist(String whitelistFilePath) {
    try {
      if(whitelistFilePath != null) {
        StringBuilder contentBuilder = new StringBuilder();
        File whitelistFile = new File(whitelistFilePath);
        if(whitelistFile.exists()) {
          // Lines are rejoined with newlines, so only commas separate entries; a file holding "A"
          // and "B" on two lines with no comma becomes the single entry "A\nB" after trimming.
          Files.lines(whitelistFile.toPath()).forEach(s -> contentBuilder.append(s).append("\n"));
          String content = contentBuilder.toString();
          // Blank pieces, such as the one after a trailing comma, are dropped; "A, B," yields the
          // two origins "A" and "B".
          List<String> origins = Stream.of(content.split(","))
            .filter(origin -> origin != null && !origin.trim().isEmpty())
            .map(String::trim)
            .collect(Collectors.toList());
          if(!origins.isEmpty()) {
            origins.stream().map(String::trim).forEach(whitelistedOrigins::add);
            logger.info("Added the following origins to CORS whitelist: " + origins);
          } else {
            logger.info("CORS whitelist file found, but file was empty...skipping use of CORS whitelist.");
          }
        } else {
          logger.warn("CORS whitelist specified (" + whitelistFilePath + ") but does not exist...skipping use of whitelist for CORS origin resolution.");
        }
      } else {
        logger.info("No CORS whitelist file specified...skipping use of whitelist for CORS origin resolution.");
      }
    } catch (IOException e) {
      throw new WhitelistResolutionException("Failed to load whitelist file", e);
    }
  }

  @Override
  public String resolve(ServerHttpRequest request) {
    // Copies the whitelist on each call so that adding this request's own origin never changes the
    // shared set.
    Set<String> acceptedOrigins = new HashSet<>(whitelistedOrigins);
    String defaultOrigin = thisOrigin(request);
    acceptedOrigins.add(defaultOrigin);
    String requestOrigin = request.getHeaders().getOrigin();

    // The match is an exact string comparison, so scheme, host and port must all agree. A request
    // without an Origin header falls through to the default.
    if(requestOrigin != null && acceptedOrigins.contains(requestOrigin)) {
      return requestOrigin;
    }

    return defaultOrigin;
  }

  private static String thisOrigin(ServerHttpRequest request) {
    try {
      URL url = request.getURI().toURL();
      return url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
    } catch(MalformedURLException e) {
      throw new WhitelistResolutionException("Failed to extract URL from request", e);
    }
  }
}
