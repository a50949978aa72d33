/*
 * Scores each date's distance from a center time with a piecewise quadratic. The ranges are sorted
 * by upper bound, and the first range covering the distance gives a x² + b x + c in that range's
 * unit, clamped at 0 and multiplied by a normalization. Distances past the last range score 0.
 * When no date arrived, flush emits the default date's score, and the state methods merge or clear
 * that flag.
 */
package com.bradato.lucene.document.date;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.UnarySinkArgument;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.TimeUnitUtils;
import com.bradato.sdk.search.fields.FreshnessRange;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FreshnessTable extends UnarySinkArgument {
  private static final Range[] NO_RANGES = new Range[0];
  
  private final double defaultScore;
  private final long center;
  private final double normalization;
  private final Range[] ranges;
  private boolean noValue = true;
  
  public FreshnessTable(FieldArgument argument, long center, long defaultValue, List<FreshnessRange> ranges) {
    super(argument);
    this.center = center;
    this.ranges = compileRanges(ranges);
    this.normalization = getNormalization(this.ranges);
    
    long delta = (defaultValue < center) ? (center-defaultValue) : (defaultValue-center);
    // The default score is fixed here, so flush needs no further work per document.
    this.defaultScore = score(this.ranges, delta) * normalization;
  }

  @Override
  public FieldType getType() {
    return FieldType.DOUBLE;
  }
  
  
  /**
   * For example, take a range in seconds with maxDelta 60 and a=0, b=-1, c=60. A 30000 ms delta
   * gives x = 30 and a score of 30, and normalization 1/60 scales it to 0.5.
   */
  protected static double score(Range[] ranges, long delta) {
    for (Range range : ranges) {
      if (delta <= range.maxDelta) {
        // Integer division rounds the delta down to whole units of the range's resolution.
        long x = delta / range.resolution;
        double score = range.a * x * x + range.b * x + range.c;
        return (score < 0) ? 0.0d : score;
      }
    }
    return 0.0d;
  }
  
  @Override
  public void addDate(int i, long value) throws IOException {
    noValue =false;
    if (value < center) {
      sink.addDouble(sinkId, score(ranges, (center-value))*normalization);
    } else {
      sink.addDouble(sinkId, score(ranges, (value-center))*normalization);
    }
  }
  @Override
  public void flush() throws IOException {
    if (noValue) {
      sink.addDouble(sinkId, defaultScore);
    }
    noValue = true;
  }

  @Override
  protected void saveFunctionState(DataOutput output) throws IOException {
    BooleanField.writeBoolean(output, noValue);
  }

  @Override
  protected void addFunctionState(DataInput input) throws IOException {
    noValue = BooleanField.readBoolean(input) && noValue; // merge last value
  }

  @Override
  protected void resetState() {
    noValue = true;
  }
  
  /**
   * With no ranges the scale is 1. The scale makes the highest end-of-range or first constant score
   * equal 1; a zero maximum leaves scores unscaled.
   */
  public static double getNormalization(Range[] ranges) {
    if (ranges.length == 0) {
      return 1.0d;
    }
    double maxScore = ranges[0].c;
    for (Range range : ranges) {
      maxScore = Math.max(maxScore, range.maxScore);
    }
    return (maxScore != 0) ? (1.0d/maxScore) : 1.0d;
  }

  public static Range[] compileRanges(List<FreshnessRange> ranges) {
    if (ranges == null || ranges.size() == 0) {
      return NO_RANGES;
    }
    // Ranges are copied into a new array before sorting, so the caller's list keeps its order.
    FreshnessRange[] input = ranges.toArray(new FreshnessRange[ranges.size()]);
    Range[] output = new Range[input.length];
    for (int i=0; i<input.length; i++) {
      output[i] = new Range(input[i]);
    }
    // Arrays.sort is stable for objects, so ranges with equal maxDelta keep their input order and
    // only the first of them can match.
    Arrays.sort(output);
    return output;
  }
  
  @com.bradato.util.SuppressWarnings("EQ_COMPARETO_USE_OBJECT_EQUALS")
  public static final class Range implements Comparable<Range> {
    private final long maxDelta;
    private final long resolution;
    private final double a, b, c, maxScore;
    
    public Range(FreshnessRange range) {
      this.resolution = TimeUnitUtils.toMillis(range.getResolution(), 1);
      // maxDelta is held in milliseconds so it compares directly with millisecond distances.
      this.maxDelta =  range.getMaxDelta() * resolution;
      this.a = range.getQuadratic();
      this.b = range.getLinear();
      this.c = range.getConstant();
      
      // x equals the input max delta, so maxScore is the score at the range's upper end.
      long x = maxDelta / resolution;
      maxScore = a * x * x + b * x + c;
    }
    @Override
    public int compareTo(Range o) {
      return (maxDelta < o.maxDelta) ? -1 : ((maxDelta == o.maxDelta) ? 0 : 1);
    }
  }
}
