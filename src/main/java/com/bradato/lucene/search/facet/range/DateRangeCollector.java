/*
 * Counts date values into labelled ranges and tracks the overall count, earliest and latest value.
 * Each addRange call prepends a node to a singly linked list. Each node holds FacetRange bounds
 * converted to epoch milliseconds. addDate tests every value against each node, and flush re-arms
 * the nodes so the next batch can count again. collect reports one bucket per node with its
 * ordinal, plus statistics only when at least one value arrived.
 */
package com.bradato.lucene.search.facet.range;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;
import com.bradato.util.BradatoDateFormat;

import java.io.IOException;
import java.util.Date;

/**
 * Accumulates date ranges.
 */
public final class DateRangeCollector extends RangeCollector {

  /**
   * A Number is taken as epoch milliseconds; any other non-null value goes through
   * BradatoDateFormat, and null yields the supplied open-ended default.
   */
  private static final long parseDate(final Object value, final long defaultValue) {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    } else if (value != null) {
      return BradatoDateFormat.parse(value).getTime();
    }
    return defaultValue;
  }

  /**
   * One node of the range list; a missing bound is widened to the matching extreme of long.
   */
  private static final class DateRange {

    final String label;
    final long minValue;
    final long maxValue;
    final int ordinal;
    final DateRange next;

    /**
     * Cleared once this range counts a value, so between flush calls a range counts at most one
     * value, however many fall inside it.
     */
    boolean accept = true;
    long count = 0L;

    public DateRange(final FacetRange range, final int ordinal, final DateRange next) {
      this.label = range.getLabel();
      this.minValue = parseDate(range.getMinValue(), Long.MIN_VALUE);
      this.maxValue = parseDate(range.getMaxValue(), Long.MAX_VALUE);
      this.ordinal = ordinal;
      this.next = next;
    }

  }

  private DateRange ranges = null;
  private long totalCount = 0L;
  private long minValue = Long.MAX_VALUE;
  private long maxValue = Long.MIN_VALUE;

  public DateRangeCollector(final FieldArgument arg) {
    super(arg);
  }

  @Override
  public void addRange(final FacetRange range, final int ordinal) {
    // Prepending means collect walks the ranges in reverse order of addRange calls; the ordinal is
    // passed on with each bucket.
    ranges = new DateRange(range, ordinal, ranges);
  }

  @Override
  public void addDate(final int doc, final long value) throws IOException {
    for (DateRange range = ranges; range != null; range = range.next) {
      // The lower bound is inclusive and the upper exclusive, so a range from 1000 to 2000 counts
      // 1000 and 1999 but not 2000.
      if (range.accept && value >= range.minValue && value < range.maxValue) {
        range.count++;
        range.accept = false;
      }
    }
    totalCount++;
    minValue = Math.min(value, minValue);
    maxValue = Math.max(value, maxValue);
  }

  @Override
  public void flush() throws IOException {
    for (DateRange range = ranges; range != null; range = range.next) {
      range.accept = true;
    }
  }

  @Override
  public void collect(final FacetBuilder response) throws IOException {
    response.setTotalCount(totalCount);
    for (DateRange range = ranges; range != null; range = range.next) {
      // An open bound is reported as the date of Long.MIN_VALUE or Long.MAX_VALUE milliseconds.
      response.add(new RangeFacetBucket(new FacetRange(range.label, new Date(range.minValue), new Date(range.maxValue)), range.count, range.ordinal));
    }
    if (totalCount != 0L) {
      FacetStatistics stats = new FacetStatistics();
      stats.setCount(totalCount);
      stats.setMin(minValue);
      stats.setMax(maxValue);
      response.setStatistics(stats);
    }
  }

}
