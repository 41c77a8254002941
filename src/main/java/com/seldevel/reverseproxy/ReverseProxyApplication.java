/*
 * Boots the Spring application; component scanning from this package picks up the CORS, security
 * and rate-limiter beans.
 */
package com.seldevel.reverseproxy;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ReverseProxyApplication {

  public static void main(String[] args) {
    SpringApplication.run(ReverseProxyApplication.class, args);
  }
}
