package com.bradato.lucene.search.join;

import java.io.IOException;

import org.apache.lucene.search.Scorer;

/**
 * {@link ClauseFilter} that accepts every document and returns the base scorer unchanged.
 */
final class TrueClauseFilter extends ClauseFilter {

  /**
   * Stateless, so one shared instance serves all uses.
   */
  private static final ClauseFilter INSTANCE = new TrueClauseFilter();

  private TrueClauseFilter() {
  }

  @Override
  public float score() {
    // Adds no score of its own.
    return 0;
  }

  @Override
  public boolean add(int docId) throws IOException {
    return true;
  }

  @Override
  public Scorer scorer(Scorer base) {
    return base;
  }

  public static ClauseFilter getInstance() {
    return INSTANCE;
  }
}
