package com.bradato.lucene.document.date;

/**
 * Strategy for measuring the distance between two millisecond timestamps in one unit.
 */
public interface DateDiffMethod {
  /**
   * Computes the difference between two dates given in milliseconds.
   * @param start
   * @param end
   * @return end-start in the units of this method
   */
  public long diff(long start, long end);

}
