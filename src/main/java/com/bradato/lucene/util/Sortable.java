package com.bradato.lucene.util;

import java.io.IOException;

/**
 * Interface for the generic offline sorting algorithm.
 *
 */
public interface Sortable extends Searchable {

  /**
   * Swaps 2 elements in the list.
   *
   * @param left  Element to swap.
   * @param right Element to swap.
   */
  void swap(int left, int right);

  /**
   * Sets the top method element.
   *
   * @param i Element index.
   * @throws IOException
   */
  void setTop(int i) throws IOException;
}
