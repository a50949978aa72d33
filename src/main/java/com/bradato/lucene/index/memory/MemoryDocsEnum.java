package com.bradato.lucene.index.memory;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * Postings of a term of a single in-memory document: document 0 with a frequency and no
 * positions.
 */
final class MemoryDocsEnum extends PostingsEnum {
  /**
   * -1 means not yet positioned; reset returns to it.
   */
  private int doc = -1;
  private int freq;

  /**
   * Rewinds the enum for a term with the given frequency.
   */
  public MemoryDocsEnum reset(int freq) {
    this.freq = freq;
    this.doc = -1;
    return this;
  }

  @Override
  public int docID() {
    return doc;
  }

  @Override
  public int nextDoc() {
    // The first call yields document 0; every later call reports exhaustion.
    doc = (doc == -1) ? 0 : NO_MORE_DOCS;
    return doc;
  }

  @Override
  public int advance(int target) {
    // Only an unpositioned enum advanced to target 0 reaches document 0; any other target or state
    // exhausts it.
    doc = (doc == -1 && target == 0) ? 0 : NO_MORE_DOCS;
    return doc;
  }

  @Override
  public int freq() {
    return freq;
  }

  @Override
  public int nextPosition() {
    // No positions are kept, so positions and offsets are -1 and the payload is null.
    return -1;
  }

  @Override
  public int startOffset() {
    return -1;
  }

  @Override
  public int endOffset() {
    return -1;
  }

  @Override
  public BytesRef getPayload() {
    return null;
  }

  @Override
  public long cost() {
    return 1;
  }
}
