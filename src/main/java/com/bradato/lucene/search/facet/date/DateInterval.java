/*
 * Groups ascending per-unit term counts into labeled, half-open date range buckets. A subclass's
 * getStartTime picks each bucket's start and leaves the shared CalendarBuffer there, so the
 * scale's add can then advance it to the exclusive end. Every following count whose time is before
 * that end joins the bucket. getInputBuckets gives how many input units a given bucket count
 * spans, and that number orders intervals in filter.
 */
package com.bradato.lucene.search.facet.date;

import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.RangeFacetBucket;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class DateInterval implements Comparable<DateInterval> {
  /**
   * Scale of the output buckets; it supplies the label formats and the start and end arithmetic.
   */
  protected final DateScale scale;
  /**
   * Scale of the incoming terms; filter matches it by identity.
   */
  protected final DateScale input;
  /**
   * Scale units spanned by one bucket.
   */
  protected final int step;
  
  public DateInterval(DateScale scale, int step) {
    this(scale, scale, step);
  }

  public DateInterval(DateScale scale, DateScale input, int step) {
    this.scale = scale;
    this.input = input;
    this.step = step;
  }
  
  public DateScale getInputScale() { return input; }
  
  public abstract int getInputBuckets(int maxBuckets);
  
  protected abstract long getStartTime(CalendarBuffer cal, long term);
  
  public RangeFacetBucket getBucket(DateFormat dateFormat, DateFormat timeFormat, long startTime, long endTime, long count) {
    Date startDate = new Date(startTime);
    Date endDate = new Date(endTime);
    String sd = dateFormat.format(startDate);
    // endTime is exclusive, so labels show endTime-1; a one-month MONTH bucket thus formats both
    // ends alike and is labeled with that month only.
    String ed = dateFormat.format(new Date(endTime-1));
    if (sd.equals(ed)) {
      if (timeFormat != null) {
        String st = timeFormat.format(startDate);
        String et = timeFormat.format(new Date(endTime-1));
        if (st.equals(et)) {
          return new RangeFacetBucket(sd + ' ' + st, startDate, endDate, count);
        } else {
          return new RangeFacetBucket(sd + ' ' + st + " - " + et, startDate, endDate, count);
        }
      } else {
        return new RangeFacetBucket(sd, startDate, endDate, count);
      }
    }
    
    if (timeFormat != null) {
      String st = timeFormat.format(startDate);
      String et = timeFormat.format(new Date(endTime-1));
      return new RangeFacetBucket(sd + ' ' + st + " - " + ed + ' ' + et, startDate, endDate, count);
    } else {
      return new RangeFacetBucket(sd + " - " + ed, startDate, endDate, count);
    }
  }
  
  /**
   * Needs size >= 1 and times in ascending order. Returns the number of buckets written from index
   * 0; if result is too small, it is cleared and 0 is returned.
   */
  public int getBuckets(Locale locale, CalendarBuffer cal, FacetBucket[] result, long[] times, long[] counts, int size) {
    DateFormat dateFormat = scale.getDateFormat(locale);
    DateFormat timeFormat = scale.getTimeFormat(locale);
    // Labels use the calendar's zone so they agree with the computed boundaries.
    dateFormat.setTimeZone(cal.cal.getTimeZone());
    if (timeFormat != null) {
      timeFormat.setTimeZone(cal.cal.getTimeZone());
    }
    
    long startTime = getStartTime(cal, times[0]);
    // Relies on getStartTime having left cal at startTime.
    long endTime = scale.add(cal, step);
    long count = counts[0];
    int bucketIndex = 0;
    for (int i = 1; i < size; ++i) {
      long time = times[i];
      if (time < endTime) {
        count += counts[i];
      } else {
        if (bucketIndex == result.length) {
          Arrays.fill(result, null);
          return 0;
        }
        
        result[bucketIndex] = getBucket(dateFormat, timeFormat, startTime, endTime, count);
        bucketIndex += 1;
        
        startTime = getStartTime(cal, time);
        endTime = scale.add(cal, step);
        // The new bucket starts at the period holding this time, so empty spans are skipped.
        count = counts[i];
      }
    }
    
    if (bucketIndex == result.length) {
      Arrays.fill(result, null);
      return 0;
    }
        
    result[bucketIndex] = getBucket(dateFormat, timeFormat, startTime, endTime, count);
    bucketIndex += 1;
    
    return bucketIndex;
  }

  @Override
  public int compareTo(DateInterval o) {
    // Orders by input units per bucket, e.g. a StepInterval with step 2 reports 2 and a
    // ModInterval with step 2 reports 4.
    return Integer.compare(getInputBuckets(1), o.getInputBuckets(1));
  }
  
  /**
   * Keeps intervals whose input scale is this exact constant, ordered from smallest to largest
   * span per bucket.
   */
  public static List<DateInterval> filter(List<DateInterval> intervals, DateScale scale) {
    List<DateInterval> filter = new ArrayList<DateInterval>();
    for (DateInterval interval : intervals) {
      if (interval.getInputScale() == scale) {
        filter.add(interval);
      }
    }
    Collections.sort(filter);
    
    return filter;
  }

  /**
   * Largest need across the list; 0 when the list is empty.
   */
  public static int getInputBuckets(List<DateInterval> intervals, int maxBuckets) {
    int result = 0;
    for (DateInterval interval : intervals) {
      result = Math.max(interval.getInputBuckets(maxBuckets), result);
    }
    return result;
  }
}
