package com.bradato.platform.engine.content;

import com.bradato.sdk.ingest.IngestDocument;

/**
 * Filter used to determine whether a document should be routed by a specific route.
 */
public interface ContentRoutingFilter {
  
  /**
   * 
   * @return true if this filter always matches. 
   */
  boolean isDefaultRoute();
  
  /**
   * @param doc Document to test
   * 
   * @return true if this route applies to the input document
   */
  boolean matches(IngestDocument doc);

}
