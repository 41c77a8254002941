/*
 * Unchecked exception thrown by WhitelistAllowOriginResolver when its whitelist file cannot be
 * read or a request URI cannot be turned into a URL; each constructor passes straight to
 * RuntimeException.
 */
package com.seldevel.reverseproxy.cors;

public class WhitelistResolutionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public WhitelistResolutionException() {
    super();
  }

  public WhitelistResolutionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public WhitelistResolutionException(String message, Throwable cause) {
    super(message, cause);
  }

  public WhitelistResolutionException(String message) {
    super(message);
  }

  public WhitelistResolutionException(Throwable cause) {
    super(cause);
  }
}
