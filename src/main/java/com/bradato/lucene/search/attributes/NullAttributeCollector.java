/*
 * A single shared collector meaning "no attributes": it gives null children for every document,
 * reports containsChildren false, and isNull treats it and null alike.
 */
package com.bradato.lucene.search.attributes;

public final class NullAttributeCollector extends AttributeCollector {
  
  private static final AttributeCollector INSTANCE = new NullAttributeCollector();

  private NullAttributeCollector() {
    
  }
  
  @Override
  public boolean containsChildren() {
    return false;
  }

  @Override
  public ChildDocuments get(int doc) {
    return null;
  }

  @Override
  public ChildDocuments get(int port, int doc) {
    return null;
  }
  
  public static AttributeCollector getInstance() {
    return INSTANCE;
  }
  
  public static boolean isNull(AttributeCollector value) {
    return value == null || value == INSTANCE;
  }
  
}
