/*
 * Takes iteration, freq and cost straight from the postings enum and keeps no position of its own,
 * so docID is always the enum's. Subclasses supply only the score.
 */
package com.bradato.lucene.search.query;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.Scorer;

/**
 * Scorer over the documents of a postings list; subclasses compute the score.
 */
public abstract class PostingsScorer extends Scorer {
  protected final PostingsEnum docs;

  protected PostingsScorer(final PostingsEnum docs) {
    // No weight is attached, so getWeight on these scorers returns null.
    super(null);
    this.docs = docs;
  }

  @Override
  public int docID() {
    return docs.docID();
  }

  @Override
  public int nextDoc() throws IOException {
    return docs.nextDoc();
  }

  @Override
  public int advance(final int target) throws IOException {
    return docs.advance(target);
  }

  @Override
  public int freq() throws IOException {
    return docs.freq();
  }

  @Override
  public long cost() {
    return docs.cost();
  }
}
