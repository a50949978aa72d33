/*
 * Buckets aligned to multiples of step within the scale's field, plus a factory that picks this
 * alignment only when step divides the field's range evenly.
 */
package com.bradato.lucene.search.facet.date;

import java.util.Calendar;

public class ModInterval extends DateInterval {

  public ModInterval(DateScale scale, int step) {
    super(scale, step);
  }

  protected ModInterval(DateScale scale, DateScale input, int step) {
    super(scale, input, step);
  }

  @Override
  public int getInputBuckets(int maxBuckets) {
    return (maxBuckets + 1) * step;
  }

  @Override
  protected long getStartTime(CalendarBuffer cal, long term) {
    // Truncates, then moves back by field % step, e.g. MINUTE step 15 at minute 37 backs up 7 to
    // minute 30.
    scale.set(cal, term);
    int mod = scale.getField(cal) % step;
    return scale.add(cal, -mod);
  }
  
  public static DateInterval valueOf(Calendar cal, DateScale scale, int step) {
    // E.g. MINUTE (0..59) with step 15 gives 60 % 15 == 0 and aligns; step 7 falls back to
    // StepInterval.
    if (scale.getMinimum(cal) == 0 && step != 1 && (scale.getMaximum(cal) + 1) % step == 0) {
      return new ModInterval(scale, step);
    } else {
      return new StepInterval(scale, step);
    }
  }

  @Override
  public String toString() {
    return scale + " Mod(" + step + ")";
  }
  
}
