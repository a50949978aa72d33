package com.bradato.lucene.search.join;

import com.bradato.lucene.search.query.BradatoQuery;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Dispatcher that forwards every call to a pair of concrete dispatchers.
 */
final class TermDispatcherChain extends TermDispatcher {

  private final TermDispatcher a;
  private final TermDispatcher b;

  private TermDispatcherChain(TermDispatcher a, TermDispatcher b) {
    this.a = a;
    this.b = b;
  }

  @Override
  public BradatoQuery filter(BradatoQuery query) {
    // Both dispatchers' conditions apply.
    return b.filter(a.filter(query));
  }

  @Override
  public boolean isSegmentValid(int segmentId) {
    return a.isSegmentValid(segmentId) && b.isSegmentValid(segmentId);
  }

  @Override
  public void setSegment(LeafReaderContext segment) throws IOException {
    // Both dispatchers see every call, always a before b.
    a.setSegment(segment);
    b.setSegment(segment);
  }

  @Override
  public void dispatch(int doc, float score) throws IOException {
    a.dispatch(doc, score);
    b.dispatch(doc, score);
  }

  /**
   * Create a term dispatcher from both specified dispatchers.
   *
   * @param a first dispatcher.
   * @param b second dispatcher.
   * @return <code>b</code> if <code>a</code> is null, <code>a</code> if <code>b</code> is null, otherwise a chain of both.
   */
  public static TermDispatcher valueOf(TermDispatcher a, TermDispatcher b) {
    // Null means no dispatcher, so chaining with null yields the other one; both null yields null.
    if (a == null) {
      return b;
    } else if (b == null) {
      return a;
    } else {
      return new TermDispatcherChain(a, b);
    }
  }
}
