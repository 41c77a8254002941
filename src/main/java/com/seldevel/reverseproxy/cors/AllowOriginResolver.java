/*
 * Contract for choosing the Access-Control-Allow-Origin value for a request.
 */
package com.seldevel.reverseproxy.cors;

import org.springframework.http.server.reactive.ServerHttpRequest;

public interface AllowOriginResolver {

  public String resolve(ServerHttpRequest request);

}
