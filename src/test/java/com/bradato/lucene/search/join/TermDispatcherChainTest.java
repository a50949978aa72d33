/*
 * Joins two test dispatchers with TermDispatcherChain.valueOf and checks that the chain applies
 * both filters and accepts a segment only when both dispatchers do.
 */
package com.bradato.lucene.search.join;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bradato.lucene.search.filter.FilterDocsQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;

import org.apache.lucene.index.LeafReaderContext;
import org.junit.Test;

public class TermDispatcherChainTest {

  /** A dispatcher that wraps queries in a filter and rejects one segment. */
  private static TermDispatcher dispatcher(final int invalidSegment) {
    return new TermDispatcher() {
      @Override
      public BradatoQuery filter(BradatoQuery query) {
        return new FilterDocsQuery(query, 0f);
      }

      @Override
      public boolean isSegmentValid(int segmentId) {
        return segmentId != invalidSegment;
      }

      // setSegment and dispatch do nothing, since the test uses only filter and isSegmentValid.
      @Override
      public void setSegment(LeafReaderContext segment) {
      }

      @Override
      public void dispatch(int doc, float score) {
      }
    };
  }

  @Test
  public void chainAppliesBothFiltersAndSegmentChecks() {
    TermDispatcher chain = TermDispatcherChain.valueOf(dispatcher(1), dispatcher(2));
    BradatoQuery base = NonMatchingQuery.getInstance();
    BradatoQuery filtered = chain.filter(base);
    // Two FilterDocsQuery layers must be unwrapped to reach base, one layer for each dispatcher.
    assertSame(base, ((FilterDocsQuery) ((FilterDocsQuery) filtered).getSearchQuery()).getSearchQuery());
    // Segment 0 passes both dispatchers, 1 is refused by the first and 2 by the second, so one
    // refusal is enough to reject a segment.
    assertTrue(chain.isSegmentValid(0));
    assertFalse(chain.isSegmentValid(1));
    assertFalse(chain.isSegmentValid(2));
  }
}
