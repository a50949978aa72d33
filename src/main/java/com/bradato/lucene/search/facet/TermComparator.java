package com.bradato.lucene.search.facet;

/**
 * Sorts facet terms.
 */
interface TermComparator<T> {

  /**
   * Compares the details of the specified term.
   * @param left The left hand term collection to compare.
   * @param leftId The left hand term index to compare.
   * @param right The right hand term collection to compare.
   * @param rightId The right hand term index to compare.
   * @return < 0 if less than, 0 if equal, and > 0 if greater than.
   */
  int compare(T left, int leftId, T right, int rightId);
}
