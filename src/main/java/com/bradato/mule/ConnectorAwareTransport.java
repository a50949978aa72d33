package com.bradato.mule;

import com.bradato.mule.avm.BradatoConnector;

/**
 * A transport that needs the bus connector carrying it, e.g. to find the receivers of its queues.
 */
public interface ConnectorAwareTransport {

  /**
   * Gives the transport the connector that carries it.
   */
  void setConnector(BradatoConnector<?, ?> connector);
}
