package com.bradato.lucene.document.highlight.vector;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * The postings for a single term.
 */
public final class VectorTermPositions extends PostingsEnum {

  /**
   * Posting list over exactly one document, id 0, using the term's stored occurrences.
   */
  protected VectorTerm term;
  protected int        index;

  public VectorTermPositions reset(VectorTerm t) {
    this.term = t;
    // Index -2 means nextDoc has not yet been called; -1 means no position has been read.
    this.index = -2;
    return this;
  }

  @Override
  public long cost() {
    return 1;
  }

  @Override
  public int docID() {
    return 0;
  }

  @Override
  public int freq() {
    return term != null ? term.length : 0;
  }

  @Override
  public int nextDoc() {
    // The first call returns document 0 and every later call returns NO_MORE_DOCS, because
    // the first call moves index off -2.
    if (index == -2) {
      index = -1;
      return 0;
    }
    return NO_MORE_DOCS;
  }

  @Override
  public int advance(int target) {
    return (target == 0 ? nextDoc() : NO_MORE_DOCS);
  }

  @Override
  public int nextPosition() {
    // Callers must call this at most freq() times; index then reads the offsets of the current
    // position.
    index++;
    return term.positions[index];
  }

  @Override
  public int startOffset() {
    return term.startOffsets[index];
  }

  @Override
  public int endOffset() {
    return term.endOffsets[index];
  }

  @Override
  public BytesRef getPayload() {
    return null;
  }

}
