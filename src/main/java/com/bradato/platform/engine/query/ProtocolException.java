/*
 * An IOException whose message is given directly or built with String.format.
 */
package com.bradato.platform.engine.query;

import java.io.IOException;

final class ProtocolException extends IOException {
  public ProtocolException(final String message) {
    super(message);
  }
  
  public ProtocolException(final String fmt, final Object... args) {
    super(String.format(fmt, args));
  }
}
