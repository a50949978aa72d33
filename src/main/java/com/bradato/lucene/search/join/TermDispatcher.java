package com.bradato.lucene.search.join;

import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.query.BradatoQuery;

import java.io.IOException;

/**
 * Collector that dispatches each collected document and its score to {@link #dispatch(int, float)}.
 */
abstract class TermDispatcher extends Collector {

  @Override
  public final void collect(int doc) throws IOException {
    // Every collected document is forwarded with the current scorer's score.
    dispatch(doc, scorer.score());
  }

  /**
   * Filter a query by adding any additional conditions required by the dispatcher.
   *
   * @param query query to filter.
   * @return query with any required filter applied.
   */
  public BradatoQuery filter(BradatoQuery query) {
    // By default the query is returned unchanged.
    return query;
  }

  /**
   * Check if the dispatcher is valid for the specified segment.
   *
   * @param segmentId segment id to verify.
   * @return <code>true</code> if the dispatcher is valid for the specified segment, <code>false</code> otherwise.
   */
  public boolean isSegmentValid(int segmentId) {
    // By default every segment is accepted.
    return true;
  }

  /**
   * Dispatch a matching document. Handling depends on the concrete implementation.
   *
   * @param doc id of matching document.
   * @param score score of the matching document.
   * @throws IOException if an I/O error occurs
   */
  public abstract void dispatch(int doc, float score) throws IOException;
}
