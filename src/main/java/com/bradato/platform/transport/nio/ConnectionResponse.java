package com.bradato.platform.transport.nio;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.AbstractPlatformMessage;

/**
 * A response for a {@link ConnectionMessage}. This type is meant to be extended
 * and the handle() method implemented.
 */
public abstract class ConnectionResponse extends AbstractPlatformMessage {
  /**
   * Called to handle the message and send a response back over the connection.
   *
   * @param manager The connection message.
   * @throws BradatoException On failure.
   */
  public abstract void handle(final ConnectionMessage manager)
      throws BradatoException;
}
