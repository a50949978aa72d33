package com.bradato.platform.transport;

import com.bradato.app.config.global.Node;

import java.util.ArrayList;

/**
 * An interface describing a service that converts "node://" URIs to fully
 * qualified "avm://" URIs. 
 */
public interface NodeTransportUriConverter {
  
  /**
   * Converts the first input found for the service passed in with the matching
   * name to the correct URI(s) to use for AIE to AIE protocol communication.
   * @param n The current node.
   * @param serviceName The name of the service to find inputs for.
   * @param pnu The parsed node URI.
   * @param inputs The inputs converted for this service.
   */
  public void addInputs(Node n,
      String serviceName,
      final NodeTransport.ParsedNodeUri pnu,
      final ArrayList<String> inputs);

}
