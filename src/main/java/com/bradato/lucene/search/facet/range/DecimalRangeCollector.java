/*
 * Counts exact decimal values into ranges while keeping double-precision statistics. addRange
 * converts the range bounds to BigDecimal once and prepends a node to a linked list. addDecimal
 * compares each value exactly against every node, then folds its double approximation into count,
 * min, max, sum and sum of squares. flush re-arms the nodes. collect emits one bucket per node,
 * carrying the original FacetRange, plus statistics only if a value arrived.
 */
package com.bradato.lucene.search.facet.range;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.util.DecimalRegister;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Accumulates decimal (exact) ranges.
 */
public final class DecimalRangeCollector extends RangeCollector {

  /**
   * BigDecimal values pass through unchanged and other non-null values are converted by a
   * DecimalRegister. Null stays null, so match treats that bound as open.
   */
  private static final BigDecimal toDecimal(final Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    } else if (value != null) {
      DecimalRegister buffer = new DecimalRegister();
      buffer.setValue(value);
      return buffer.toBigDecimal();
    }
    return null;
  }

  private static final class DecimalRange {

    final FacetRange range;
    final BigDecimal minValue;
    final BigDecimal maxValue;
    final int ordinal;
    final DecimalRange next;

    /**
     * Cleared after the first match; further values are not counted for this range until flush
     * sets it again.
     */
    boolean accept = true;
    long count = 0L;

    public DecimalRange(final FacetRange range, final int ordinal, final DecimalRange next) {
      this.range = range;
      this.minValue = toDecimal(range.getMinValue());
      this.maxValue = toDecimal(range.getMaxValue());
      this.ordinal = ordinal;
      this.next = next;
    }

    /**
     * The lower bound is inclusive and the upper exclusive, compared with compareTo so scale is
     * ignored. With bounds 1 and 2, 1.00 matches but 2.0 does not.
     */
    public boolean match(final BigDecimal value) {
      if (minValue != null && value.compareTo(minValue) < 0) {
        return false;
      } else if (maxValue != null && value.compareTo(maxValue) >= 0) {
        return false;
      } else {
        return true;
      }
    }

  }

  private DecimalRange ranges = null;
  private long totalCount = 0L;
  private double sum = 0.0d;
  private double sumOfSquares = 0.0d;
  private double minValue = Double.POSITIVE_INFINITY;
  private double maxValue = Double.NEGATIVE_INFINITY;

  public DecimalRangeCollector(final FieldArgument arg) {
    super(arg);
  }

  @Override
  public void addRange(final FacetRange range, final int ordinal) {
    ranges = new DecimalRange(range, ordinal, ranges);
  }

  @Override
  public void addDecimal(final int doc, final BigDecimal value) throws IOException {
    for (DecimalRange range = ranges; range != null; range = range.next) {
      if (range.accept && range.match(value)) {
        range.count++;
        range.accept = false;
      }
    }
    // Ranges use the exact value, but the statistics use this double, so very large or finely
    // scaled decimals are summed approximately.
    double d = value.doubleValue();
    totalCount++;
    minValue = Math.min(minValue, d);
    maxValue = Math.max(maxValue, d);
    sum += d;
    sumOfSquares += (d * d);
  }

  @Override
  public void flush() throws IOException {
    for (DecimalRange range = ranges; range != null; range = range.next) {
      range.accept = true;
    }
  }

  @Override
  public void collect(final FacetBuilder response) throws IOException {
    for (DecimalRange range = ranges; range != null; range = range.next) {
      response.add(new RangeFacetBucket(range.range, range.count, range.ordinal));
    }
    response.setTotalCount(totalCount);
    if (totalCount != 0L) {
      FacetStatistics stats = new FacetStatistics();
      stats.setCount(totalCount);
      stats.setMin(minValue);
      stats.setMax(maxValue);
      stats.setSum(sum);
      stats.setSumOfSquares(sumOfSquares);
      response.setStatistics(stats);
    }
  }

}
