package com.bradato.platform.transport;

import com.bradato.app.config.ConfigurationObject;
import com.bradato.app.config.global.Node;

import java.net.URI;

/**
 * An interface describing a service that selects a AIE protocol port. 
 */
public interface NodeTransportPortSelector {
  
  /**
   * Given the parameters passed in, selects and returns a URI to connect to for sending
   * a message to the endpoint defined by the protocol and service names.
   * 
   * @param cfg The configuration object.
   * @param protocolName The protocol name such as <code>agent</code> or <code>web</code>.
   * @param serviceName The name of the service to connect to.
   * @param referenceUri The URI of the calling service.
   * @param allowTls If true, may return a TLS URI, otherwise must return a non-TLS URI.
   * @return The selected URI.
   */
  public URI pickUri(final ConfigurationObject cfg, 
      final String protocolName, 
      final String serviceName, 
      final URI referenceUri,
      final boolean allowTls);
  
  
  /**
   * Given the source standard AIE protocol URI, selects and returns the final converted
   * URI (which has the correct AIE protocol port) to connect to. 
   * @param uri The source URI.
   * @param sourceNode The source aie.node to connect from or null.
   * @param destinationNode The aie.node to connect to or null.
   * @param serviceName The name of the service to connect to, if known.
   * @return The converted URI.
   */
  public String getFinalURI(final URI uri, Node sourceNode, final Node destinationNode, final String serviceName);

}
