/*
 * Counts every collected document and tracks the highest score the scorer reports, then copies
 * both totals into the SearchDocs when the final collect is called with the searcher.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.search.query.BradatoWeight;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

public class MaxScoreCollector extends BradatoCollector {
  /**
   * Starting at negative infinity lets any finite first score replace it; if nothing is collected,
   * the reported max score stays negative infinity with zero rows.
   */
  private float maxScore = Float.NEGATIVE_INFINITY;
  private int rows = 0;

  public int getTotalRows() {
    return rows;
  }

  @Override
  public void setSegment(LeafReaderContext context) {
  }

  @Override
  public void collect(final int doc) throws IOException {
    rows++;
    float score = scorer.score();
    if (score > maxScore) {
      maxScore = score;
    }
  }

  @Override
  public void collect(QuerySearcher searcher, BradatoWeight weight, SearchDocs docs) {
    docs.setTotalRows(rows);
    docs.setMaxScore(maxScore);
  }
}
