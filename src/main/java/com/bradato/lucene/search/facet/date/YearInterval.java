/*
 * Year buckets from month terms, aligned to multiples of step; twelve input months per year, plus
 * one bucket.
 */
package com.bradato.lucene.search.facet.date;

public class YearInterval extends ModInterval {

  public YearInterval(int step) {
    super(DateScale.YEAR, DateScale.MONTH, step);
  }

  @Override
  public int getInputBuckets(int maxBuckets) {
    return (maxBuckets + 1) * step * 12;
  }
}
