/*
 * Buckets of step units that start at the unit holding each bucket's first term, with no
 * alignment, so maxBuckets buckets cover maxBuckets * step input units.
 */
package com.bradato.lucene.search.facet.date;

public class StepInterval extends DateInterval {

  public StepInterval(DateScale scale, int step) {
    super(scale, step);
  }

  protected StepInterval(DateScale scale, DateScale input, int step) {
    super(scale, input, step);
  }

  @Override
  public int getInputBuckets(int maxBuckets) {
    return maxBuckets * step;
  }

  @Override
  protected long getStartTime(CalendarBuffer cal, long term) {
    return scale.set(cal, term);
  }

  @Override
  public String toString() {
    return scale + " Step(" + step + ")";
  }
}
