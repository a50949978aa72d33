/*
 * Forwards iteration, freq, score and cost to a wrapped scorer. It stores each document the
 * wrapped scorer returns in currentDoc, so docID answers without a call. A subclass that moves the
 * wrapped scorer itself must also update currentDoc.
 */
package com.bradato.lucene.search.query;

import java.io.IOException;

import org.apache.lucene.search.Scorer;

/**
 * Scorer that follows the documents of a wrapped scorer; subclasses change the score.
 */
public abstract class PassThruScorer extends Scorer {
  protected final Scorer scorer;
  /**
   * -1 until the first nextDoc or advance, which is Lucene's value for an unpositioned iterator.
   */
  protected int currentDoc = -1;

  protected PassThruScorer(final Scorer scorer) {
    super(scorer.getWeight());
    this.scorer = scorer;
  }

  @Override
  public int docID() {
    return currentDoc;
  }

  @Override
  public int nextDoc() throws IOException {
    currentDoc = scorer.nextDoc();
    return currentDoc;
  }

  @Override
  public int advance(final int target) throws IOException {
    currentDoc = scorer.advance(target);
    return currentDoc;
  }

  @Override
  public int freq() throws IOException {
    return scorer.freq();
  }

  @Override
  public float score() throws IOException {
    return scorer.score();
  }

  @Override
  public long cost() {
    return scorer.cost();
  }
}
