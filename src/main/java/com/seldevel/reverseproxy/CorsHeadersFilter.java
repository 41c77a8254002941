package com.seldevel.reverseproxy;

import com.seldevel.reverseproxy.cors.AllowOriginResolver;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.cors.reactive.CorsUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Adds CORS response headers to every routed exchange; origin choice is delegated to
 * AllowOriginResolver. Preflights, which WebFlux's handler mapping would answer before any route,
 * are answered here with the same headers.
 */
@Component
public class CorsHeadersFilter implements GlobalFilter, WebFilter, Ordered {

  private static final List<String> CORS_EXPOSED_HEADERS = Arrays.asList("location", "xsrf-token");
  private static final List<String> CORS_ALLOWED_HEADERS = Arrays.asList("authorization", "content-type", "xsrf-token");
  private static final int CORS_MAX_AGE = 3600;
  private static final List<HttpMethod> CORS_ALLOWED_METHODS = Arrays.asList(HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.OPTIONS);

  @Autowired
  private AllowOriginResolver allowOriginResolver;

  @Override
  public int getOrder() {
    return 0;
  }

  @Override
  public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
    // Headers are written just before the response is committed, so they are set on the response
    // the downstream route produced, or on the rate limiter's 429.
    exchange.getResponse().beforeCommit(() -> Mono.fromRunnable(postProcess(exchange)));
    return chain.filter(exchange);
  }

  @Override
  public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
    if(!CorsUtils.isPreFlightRequest(exchange.getRequest())) {
      return chain.filter(exchange);
    }
    postProcess(exchange).run();
    return exchange.getResponse().setComplete();
  }

  private Runnable postProcess(ServerWebExchange exchange) {
    return () -> {
      ServerHttpRequest request = exchange.getRequest();
      ServerHttpResponse response = exchange.getResponse();
      // Never a wildcard: the resolver returns either the request's Origin or this server's own
      // origin.
      response.getHeaders().setAccessControlAllowOrigin(allowOriginResolver.resolve(request));
      response.getHeaders().setAccessControlAllowCredentials(false);
      // Preflight results may be cached by the browser for 3600 seconds, one hour.
      response.getHeaders().setAccessControlMaxAge(CORS_MAX_AGE);
      
      // Headers are allowed from all origins...not specific to origin whitelist.
      response.getHeaders().setAccessControlAllowHeaders(CORS_ALLOWED_HEADERS);
      response.getHeaders().setAccessControlExposeHeaders(CORS_EXPOSED_HEADERS);
      // Allowed methods are sent only on OPTIONS, the preflight request; ordinary responses omit
      // them.
      if(request.getMethod().equals(HttpMethod.OPTIONS)) {
        response.getHeaders().setAccessControlAllowMethods(CORS_ALLOWED_METHODS);
      }
    };
  }
}
