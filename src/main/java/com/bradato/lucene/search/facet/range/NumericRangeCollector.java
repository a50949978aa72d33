/*
 * Counts integer, long, float, double and money values into ranges by mapping every value and
 * bound onto one ordered long scale. The field type is taken from the argument at construction and
 * decides how addRange converts bounds. Each add method converts its value the same way, passes it
 * to addValue for matching, and then updates either the long or the double statistics. flush
 * re-arms the ranges, and collect emits one bucket per range plus type-specific statistics when
 * any value was counted.
 */
package com.bradato.lucene.search.facet.range;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;
import com.bradato.util.ObjectUtils;

import java.io.IOException;

/**
 * Accumulates numeric ranges. Values and range bounds are compared in a long register; floats and
 * doubles are compared by their bits, mapped so that they keep numeric order.
 */
public final class NumericRangeCollector extends RangeCollector {

  /**
   * A null bound, or a type with no case here, yields the default, so a missing minimum becomes
   * Long.MIN_VALUE and a missing maximum becomes Long.MAX_VALUE. Bounds must be converted exactly
   * as the add methods convert values, or addValue would compare different scales.
   */
  private static final long toNumeric(final FieldType type, final Object value, final long defaultValue) {
    if (value != null) {
      switch (type) {
        case INTEGER:
          return ObjectUtils.parseInt(value);
        case LONG:
          return ObjectUtils.parseLong(value);
        case FLOAT:
          // Raw bits keep their order only for non-negative values. For example 1.0f is 0x3F800000
          // and 2.0f is 0x40000000, but negative floats have the sign bit set and would compare in
          // reverse order among themselves, so their other bits are flipped to restore the order.
          return sortableFloatBits(ObjectUtils.parseFloat(value));
        case DOUBLE:
          return sortableDoubleBits(ObjectUtils.parseDouble(value));
        case MONEY:
          return MoneyUtils.toMoney(value);
        default:
          break;
      }
    }
    return defaultValue;
  }

  private static int sortableFloatBits(final float value) {
    final int bits = Float.floatToRawIntBits(value);
    // For a negative value, bits >> 31 is all ones, so the mask flips the lower 31 bits and keeps
    // the sign; for a non-negative value the mask is zero. Traced: -1.0f becomes 0xC07FFFFF and
    // -2.0f becomes 0xBFFFFFFF, so as signed ints -2.0f still sorts below -1.0f, and both stay
    // below every positive float.
    return bits ^ ((bits >> 31) & 0x7fffffff);
  }

  private static long sortableDoubleBits(final double value) {
    final long bits = Double.doubleToRawLongBits(value);
    // The same mapping over 64 bits, so double bounds and values order correctly as longs.
    return bits ^ ((bits >> 63) & 0x7fffffffffffffffL);
  }

  private static final class NumericRange {

    final FacetRange range;
    final long minValue;
    final long maxValue;
    final int ordinal;
    final NumericRange next;

    boolean accept = true;
    long count = 0L;

    public NumericRange(final FieldType type, final FacetRange range, final int ordinal, final NumericRange next) {
      this.range = range;
      this.minValue = toNumeric(type, range.getMinValue(), Long.MIN_VALUE);
      this.maxValue = toNumeric(type, range.getMaxValue(), Long.MAX_VALUE);
      this.ordinal = ordinal;
      this.next = next;
    }

  }

  private NumericRange ranges = null;
  private final FieldType type;
  private long totalCount = 0L;
  private double sum = 0.0d;
  private double sumOfSquares = 0.0d;
  private double minDouble = Double.POSITIVE_INFINITY;
  private double maxDouble = Double.NEGATIVE_INFINITY;
  /**
   * Kept apart from the double extremes so integer and long fields report exact min and max
   * values.
   */
  private long minLong = Long.MAX_VALUE;
  private long maxLong = Long.MIN_VALUE;

  public NumericRangeCollector(final FieldArgument arg) {
    super(arg);
    this.type = arg.getType();
  }

  @Override
  public void addRange(final FacetRange range, final int ordinal) {
    ranges = new NumericRange(type, range, ordinal, ranges);
  }

  @Override
  public void addInteger(final int doc, final int value) throws IOException {
    addValue(value);
    addLongStatistics(value);
  }

  @Override
  public void addLong(final int doc, final long value) throws IOException {
    addValue(value);
    addLongStatistics(value);
  }

  @Override
  public void addFloat(final int doc, final float value) throws IOException {
    addValue(sortableFloatBits(value));
    addDoubleStatistics(value);
  }

  @Override
  public void addDouble(final int doc, final double value) throws IOException {
    addValue(sortableDoubleBits(value));
    addDoubleStatistics(value);
  }

  @Override
  public void addMoney(final int doc, final long value) throws IOException {
    addValue(value);
    addDoubleStatistics(MoneyUtils.toDouble(value));
  }

  private void addValue(final long value) {
    // Counts every value, even one that falls in no range.
    totalCount++;
    for (NumericRange range = ranges; range != null; range = range.next) {
      if (range.accept && value >= range.minValue && value < range.maxValue) {
        range.count++;
        range.accept = false;
      }
    }
  }

  @Override
  public void flush() throws IOException {
    for (NumericRange range = ranges; range != null; range = range.next) {
      range.accept = true;
    }
  }

  @Override
  public void collect(final FacetBuilder response) throws IOException {
    response.setTotalCount(totalCount);
    for (NumericRange range = ranges; range != null; range = range.next) {
      response.add(new RangeFacetBucket(range.range, range.count, range.ordinal));
    }
    if (totalCount != 0L) {
      response.setStatistics(getStatistics());
    }
  }

  /**
   * INTEGER and LONG report the long extremes, while FLOAT, DOUBLE and MONEY report the double
   * extremes. Any other type returns null, which collect passes to setStatistics.
   */
  private FacetStatistics getStatistics() {
    switch (type) {
      case INTEGER:
        return getLongStatistics();
      case LONG:
        return getLongStatistics();
      case FLOAT:
        return getDoubleStatistics();
      case DOUBLE:
        return getDoubleStatistics();
      case MONEY:
        return getDoubleStatistics();
      default:
        break;
    }
    return null;
  }

  private FacetStatistics getDoubleStatistics() {
    FacetStatistics stats = new FacetStatistics();
    stats.setCount(totalCount);
    stats.setMin(minDouble);
    stats.setMax(maxDouble);
    stats.setSum(sum);
    stats.setSumOfSquares(sumOfSquares);
    return stats;
  }

  private FacetStatistics getLongStatistics() {
    FacetStatistics stats = new FacetStatistics();
    stats.setCount(totalCount);
    stats.setMin(minLong);
    stats.setMax(maxLong);
    stats.setSum(sum);
    stats.setSumOfSquares(sumOfSquares);
    return stats;
  }

  private void addLongStatistics(final long value) {
    minLong = Math.min(value, minLong);
    maxLong = Math.max(value, maxLong);
    sum += value;
    // The cast makes the product a double, so squaring a large long cannot wrap; 4000000000
    // squared, for example, exceeds the long range.
    sumOfSquares += (double) value * value;
  }

  private void addDoubleStatistics(final double value) {
    minDouble = Math.min(value, minDouble);
    maxDouble = Math.max(value, maxDouble);
    sum += value;
    sumOfSquares += value * value;
  }

}
