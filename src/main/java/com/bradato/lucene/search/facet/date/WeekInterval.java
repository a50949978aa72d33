/*
 * Week buckets built from day terms; each week spans seven input days, plus one bucket.
 */
package com.bradato.lucene.search.facet.date;

public class WeekInterval extends StepInterval {

  public WeekInterval(int step) {
    super(DateScale.WEEK, DateScale.DAY, step);
  }

  @Override
  public int getInputBuckets(int maxBuckets) {
    return (maxBuckets + 1) * step * 7;
  }
}
