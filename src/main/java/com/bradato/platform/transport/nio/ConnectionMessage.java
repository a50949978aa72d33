package com.bradato.platform.transport.nio;

import com.bradato.sdk.esb.AbstractPlatformMessage;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * A message sent on the platform's message bus. A message contains the request and
 * a stream the responses can be sent on.
 */
public class ConnectionMessage extends AbstractPlatformMessage {

  private static final BradatoLogger log = BradatoLogger.getLogger(ConnectionMessage.class);

  private final HttpServletRequest request;
  private OutputStream output = null;

  /**
   * Ctor that stores the request and the stream for writing responses.
   */
  public ConnectionMessage(final HttpServletRequest request, final OutputStream outputStream) throws IOException {
    this.request = request;
    output = outputStream;
  }

  /**
   * Returns a parameter from the request assuming we have a request associated with this
   * connection.
   *
   * @param key The key to fetch.
   * @return The string or null if it doesn't exist.
   */
  public String getParameter(final String key) {
    // A message built without a request answers null for every key rather than failing.
    return request != null ? request.getParameter(key) : null;
  }

  /**
   * Returns the output stream for writing responses back.
   *
   * @return The stream given at construction, possibly null.
   */
  public OutputStream getOutputStream() throws IOException {
    // Callers must check for null; the constructor accepts whatever stream it is given.
    return output;
  }
}
