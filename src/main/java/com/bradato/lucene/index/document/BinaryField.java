/*
 * Stored-only field holding raw bytes: stored() is true and binaryValue returns the bytes, while
 * indexing stays at the base class default of none.
 */
package com.bradato.lucene.index.document;

import org.apache.lucene.util.BytesRef;

/**
 * Field for storing raw bytes.
 */
public final class BinaryField extends BradatoField {
  private final BytesRef data;
  
  public BinaryField(String field, BytesRef data) {
    super(field);
    this.data = data;
  }
  
  @Override
  public boolean stored() {
    return true;
  }
  
  @Override
  public BytesRef binaryValue() {
    return data;
  }
}
