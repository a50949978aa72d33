package com.bradato.lucene.search.join;

import java.io.IOException;

import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

/**
 * Abstract base class to implement object with iterator semantics that are traversed in ascending order.
 */
abstract class RootDocsScorer extends Scorer {

  /**
   * Starts at -1 before iteration, as Lucene scorers expect.
   */
  protected int doc = -1;
  protected float rootScore;
  protected float childScore;

  public RootDocsScorer() {
    // No Weight backs these scorers; they iterate precomputed root ids.
    super((Weight)null);
  }

  @Override
  public long cost() {
    return 0;
  }

  @Override
  public final int docID() {
    return doc;
  }

  @Override
  public int freq() {
    return 1;
  }

  /**
   * Hook for subclasses to fill rootScore and childScore lazily before score reads them.
   */
  public void computeScore() throws IOException {
    // Do nothing
  }

  @Override
  public final float score() throws IOException {
    computeScore();
    // The final score is the root score plus the accumulated child score.
    return rootScore + childScore;
  }
}
