/*
 * Treats null and the shared NullAttributeCollector as the same empty value, and combines two
 * collectors so each document's children from a come before those from b.
 */
package com.bradato.lucene.search.attributes;

import java.io.IOException;

public final class AttributeUtils {
  private AttributeUtils() {
    
  }
  
  public static AttributeCollector getDefault() {
    return NullAttributeCollector.getInstance();
  }
  
  public static boolean isNull(AttributeCollector value) {
    return NullAttributeCollector.isNull(value);
  }
  
  public static AttributeCollector resolve(AttributeCollector value) {
    // Maps null to the shared instance so callers always get a usable collector.
    return value != null ? value : NullAttributeCollector.getInstance();
  }
  
  public static AttributeCollector chain(final AttributeCollector a, final AttributeCollector b) {
    // When either side is empty, the other is returned as is; a wrapper is made only when both are
    // real, and it inherits containsChildren, which reports true.
    if ( NullAttributeCollector.isNull(a)) {
      return ( NullAttributeCollector.isNull(b) ? NullAttributeCollector.getInstance() : b);
    } else if (NullAttributeCollector.isNull(b)) {
      return a;
    } else {
      return new AttributeCollector() {
        @Override
        public ChildDocuments get(int doc) throws IOException {
          // Either side may return null children; ChildDocumentsChain.valueOf drops a null side
          // instead of chaining it.
          return ChildDocumentsChain.valueOf(a.get(doc), b.get(doc));
        }

        @Override
        public ChildDocuments get(int port, int doc) throws IOException {
          return ChildDocumentsChain.valueOf(a.get(port, doc), b.get(port, doc));
        }
      };
    }
  }

  public static ChildDocuments add(ChildDocuments a, ChildDocuments b) {
    return ChildDocumentsChain.valueOf(a, b);
  }
  
}
