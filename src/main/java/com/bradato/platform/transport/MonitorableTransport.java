package com.bradato.platform.transport;

import com.bradato.sdk.esb.PlatformMessage;

import java.net.URI;
import java.util.Collection;

/**
 * Provides access to all transport endpoints (queues), as well as the messages contained in 
 * the queues.
 * 
 */
public interface MonitorableTransport {
  
  /**
   * Get all the uris, or endpoints of the transport.
   * @return A collection of all uris.  The collection may be modifiable.
   */
  public Collection<URI> uris();
  
  /**
   * Get the messages from the queue associated with this uri.
   * @param uri A URI that maps to an individual endpoint.
   * @return A Collection of the messages related to the queue associated with the uri.
   */
  public Collection<PlatformMessage> messages(URI uri);
  
}
