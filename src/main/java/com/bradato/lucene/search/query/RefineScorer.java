package com.bradato.lucene.search.query;

import java.io.IOException;

import org.apache.lucene.search.Scorer;

/**
 * Scorer that keeps only the documents of a wrapped scorer that {@link #match(int)} accepts;
 * scores come unchanged from the wrapped scorer.
 */
public abstract class RefineScorer extends PassThruScorer {

  protected RefineScorer(final Scorer scorer) {
    super(scorer);
  }

  /**
   * Returns true when the document, which the wrapped scorer matches, is kept.
   */
  protected abstract boolean match(int doc) throws IOException;

  @Override
  public int nextDoc() throws IOException {
    return next(scorer.nextDoc());
  }

  @Override
  public int advance(final int target) throws IOException {
    // Lands on the first document at or after target that match accepts.
    return next(scorer.advance(target));
  }

  private int next(int doc) throws IOException {
    // Rejected documents are skipped with nextDoc; match is never called for NO_MORE_DOCS.
    while (doc != NO_MORE_DOCS && !match(doc)) {
      doc = scorer.nextDoc();
    }
    // The wrapped scorer stands on this same document, so the inherited score and freq refer to
    // it.
    currentDoc = doc;
    return doc;
  }
}
