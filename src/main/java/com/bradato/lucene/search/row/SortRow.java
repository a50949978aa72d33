package com.bradato.lucene.search.row;

/**
 * Stores a sorted result.
 *
 */
public abstract class SortRow {

  /**
   * A unique ID that only has meaning if two rows have the same values for every sort except this ID.
   */
  public long id;

  /**
   * This value is the slot within the slot array where field values are put while scanning a row.
   */
  public int slot;

  /**
   * Score for the row.
   */
  public float score;

}
