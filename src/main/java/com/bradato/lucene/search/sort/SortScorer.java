package com.bradato.lucene.search.sort;

import org.apache.lucene.search.Scorer;

/**
 * Scorer that gives sort comparators the score of the document being queued. It iterates no
 * documents; the queue sets the score before each comparison.
 */
final class SortScorer extends Scorer {
  /**
   * Set by the queue before each comparison.
   */
  float score = 0f;

  SortScorer() {
    super(null);
  }

  @Override
  public float score() {
    return score;
  }

  @Override
  public int freq() {
    return 1;
  }

  @Override
  public int docID() {
    // Never positioned and never iterates; only score and freq are meant to be read.
    return -1;
  }

  @Override
  public int nextDoc() {
    return NO_MORE_DOCS;
  }

  @Override
  public int advance(int target) {
    return NO_MORE_DOCS;
  }

  @Override
  public long cost() {
    return 0;
  }
}
