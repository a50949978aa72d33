/*
 * Implements a content routing filter that accepts every document and reports itself as the
 * default route, so route tables using it apply unconditionally.
 */
package com.bradato.platform.engine.content;

import com.bradato.sdk.ingest.IngestDocument;

/**
 *
 * Constant that matches all input documents. 
 */
public class AllMatchContentRoutingFilter implements ContentRoutingFilter {

  @Override
  public boolean isDefaultRoute() {
    return true;
  }

  @Override
  public boolean matches(IngestDocument doc) {
    return true;
  }
  
  @Override
  public String toString() {
    return "for all documents,";
  }
}
