package com.bradato.lucene.search.attributes;

import java.io.IOException;

/**
 * Collects additional attributes from the document. 
 * 
 */
public abstract class AttributeCollector {
 
  /**
   * By default, all attributes have children. However, many times a given
   * attribute is a constant value that may skip this processing. If this returns
   * false, then the set of containing children cannot be determined and has been skipped.
   */
  public boolean containsChildren() {
    return true;
  }
  
  /**
   * Get the additional data to add to the parse for the given document. 
   */
  public abstract ChildDocuments get(int doc) throws IOException;
  
  /**
   * Each segment has multiple ports of attributes. This extracts the proper number.
   * Not supported unless overridden.
   * 
   * @param port - the port number to extract
   * @param doc - the doc id within the current segment.
   * @throws IOException
   */
  public ChildDocuments get(int port, int doc) throws IOException {
    // Callers may pass a port only to collectors that override this; all others throw.
    throw new UnsupportedOperationException();
  }
  
}
