package com.bradato.lucene.search.query;

/**
 * Context installed on the searcher while weights are created. Clauses consult it to decide
 * whether a top-level document takes part; the default context accepts every document.
 */
public class WeightContext {
  /**
   * Shared default; subclasses override accept to restrict top-level documents.
   */
  private static final WeightContext INSTANCE = new WeightContext();

  public static WeightContext getInstance() {
    return INSTANCE;
  }

  /**
   * Returns true when the top-level document is accepted.
   */
  public boolean accept(final int doc) {
    return true;
  }
}
