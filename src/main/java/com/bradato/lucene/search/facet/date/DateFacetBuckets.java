/*
 * Counts sorted (timestamp, count) pairs into consecutive calendar buckets of one scale, kept in
 * two parallel arrays whose length comes from the intervals. Calls must go start, then add with
 * ascending timestamps, then flush once. When the arrays fill, the recorded buckets are replayed
 * into a fresh queue from the next, coarser factory, and work continues there. So add, flush and
 * addAll return the queue to use next, or null when no coarser queue exists. addBuckets later asks
 * each interval in turn to format the buckets, moving up the chain if none can.
 */
package com.bradato.lucene.search.facet.date;

import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.TermFacetBucket;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DateFacetBuckets {
  /**
   * Passed to the scale to compute bucket boundaries, and to the intervals when formatting.
   */
  private final CalendarBuffer curCal;
  /**
   * numDocs is the count in the open bucket, which starts at currentTime; nextTime is where the
   * following bucket starts.
   */
  private long numDocs, currentTime, nextTime;

  protected long minTime, maxTime;
  private final DateScale scale;
  /**
   * Parallel arrays of closed bucket start times and counts; only the first buckets entries are
   * valid.
   */
  protected final long[] bucketTimes;
  protected final long[] bucketCounts;
  /**
   * Stays -1 until start or flush runs; size and merging treat -1 as zero.
   */
  protected int buckets = -1;

  private final Factory next;
  private final List<DateInterval> intervals;
  private long totalCount = 0;
  
  /**
   * An empty interval list yields next itself, so scales without intervals drop out of the chain.
   */
  public static Factory getFactory(final Calendar base, final List<DateInterval> intervals, 
                                   final int maxBuckets, final Factory next) {
    return intervals.size() != 0 ? new Factory(base, next, intervals, maxBuckets) : next;
  }
  
  /**
   * Makes fresh, unstarted queues of one scale, each linked to the same next factory.
   */
  public static class Factory {
    private final Calendar base;
    private final Factory next;
    private final List<DateInterval> intervals;
    private final int maxBuckets;
    
    private Factory(final Calendar base, final Factory next, final List<DateInterval> intervals,
                    final int maxBuckets) {
      this.base = base;
      this.next = next;
      this.intervals = intervals;
      this.maxBuckets = maxBuckets;
    }
    
    public DateFacetBuckets get() {
      return new DateFacetBuckets(base, next, intervals, maxBuckets);
    }
  }
  
  public void setMinMax(final long min, final long max) {
    minTime = min;
    maxTime = max;
  }
  
  /**
   * Used by DateCollector as the step it rounds incoming values to.
   */
  public long getResolution() {
    switch(scale) {
    case MILLISECOND: return 1L;
    case SECOND: return 1000L;
    case MINUTE: return 60000L;
    // HOUR and every coarser scale report an hour, or a minute when the zone's offset is not a
    // whole hour, so rounding never crosses a local hour boundary.
    default:
      final java.util.TimeZone tz = curCal.cal.getTimeZone();
      // For a zone at UTC+5:30, the raw offset 19800000 leaves 1800000 after the modulus, so the
      // result is 60000.
      return tz.getRawOffset() % 3600000L == 0 && tz.getDSTSavings() % 3600000L == 0
          ? 3600000L : 60000L;
    }
  }
  
  private DateFacetBuckets(final Calendar base, final Factory next, final List<DateInterval> intervals, final int maxBuckets) {
    this.next = next;
    // Queues are only built by a Factory, which getFactory creates only for non-empty lists, so
    // the first interval exists; its input scale sets this queue's bucket width.
    this.scale = intervals.get(0).getInputScale();
    this.curCal = new CalendarBuffer(base);
    this.intervals = intervals;
    // Array length is derived from the intervals and the bucket limit.
    final int inputBuckets = DateInterval.getInputBuckets(intervals, maxBuckets);
    this.bucketTimes = new long[inputBuckets];
    this.bucketCounts = new long[inputBuckets];
  }

  public int size() {
    return Math.max(buckets, 0);
  }

  public long totalCount() {
    return totalCount;
  }
  
  public FacetStatistics getStatistics() {
    // Null when the queue holds zero buckets; otherwise the total count and the min and max times.
    if (buckets == 0) {
      return null;
    } else {
      final FacetStatistics stats = new FacetStatistics();
      stats.setCount(totalCount);
      stats.setMin(minTime);
      stats.setMax(maxTime);
      return stats;
    }
  }
  
  /**
   * Null statistics, or a null min or max, keep the current values.
   */
  public void setStatistics(final FacetStatistics value) {
    if (value != null) {
      if (value.getMin() != null) {
        minTime = value.getMin().longValue();
      }
      if (value.getMax() != null) {
        maxTime = value.getMax().longValue();
      }
    }
  }

  /**
   * Aligns the timestamp to the start of its bucket and computes the next boundary. It resets
   * every counter, so it must come before any add, and it returns this for chaining.
   */
  public DateFacetBuckets start(final long timestamp, final long count) {
    currentTime = scale.set(curCal, timestamp);
    nextTime = scale.increment(curCal);
    numDocs = count;
    buckets = 0;
    minTime = timestamp;
    maxTime = timestamp;
    totalCount = count;
    return this;
  }

  /**
   * Expects ascending timestamps. Example at hour scale, with the open bucket at 10:00 and
   * nextTime 11:00: adding 13:30 closes 10:00 with numDocs, records 11:00 and 12:00 with count 0,
   * and leaves 13:00 open holding the new count.
   */
  public DateFacetBuckets add(final long timestamp, final long count) {
    totalCount += count;
    maxTime = timestamp;
    if (timestamp < nextTime) {
      numDocs += count;
      return this;
    } else {
      // There is no room to close the open bucket, so everything moves to the coarser queue and
      // this value is replayed there.
      if (buckets == bucketTimes.length) {
        return add(flushToNext(), timestamp, count);
      } else {
        bucketTimes[buckets] = currentTime;
        bucketCounts[buckets] = numDocs;
        buckets++;
        currentTime = nextTime;
        nextTime = scale.increment(curCal);
        while(nextTime <= timestamp) {
          // Room ran out while filling empty gap buckets: the recorded buckets move to the coarser
          // queue and this value is replayed there.
          if (buckets == bucketTimes.length) {
            return add(startNext(), timestamp, count);
          } else {
            bucketTimes[buckets] = currentTime;
            bucketCounts[buckets] = 0;
            buckets++;
            currentTime = nextTime;
            nextTime = scale.increment(curCal);
          }
        }
        numDocs = count;
        return this;
      }
    }
  }

  /**
   * Closes the open bucket. Call it once after the last add and use the returned queue, which may
   * be a coarser one or null.
   */
  public DateFacetBuckets flush() {
    if (buckets < 0) {
      // The queue was never started, so it becomes an empty queue with zero buckets.
      buckets = 0;
      return this;
    } else if (buckets < bucketCounts.length) {
      bucketTimes[buckets] = currentTime;
      bucketCounts[buckets] = numDocs;
      buckets++;
      return this;
    } else {
      return flush(flushToNext());
    }
  }

  /**
   * Rebuilds queue contents from a response's buckets, which must be TermFacetBuckets in ascending
   * time order; returns null if the chain overflows.
   */
  public DateFacetBuckets addAll(final FacetResponse response) {
    DateFacetBuckets queue = this;
    final Iterator<FacetBucket> iter = response.iterator();
    if (iter.hasNext()) {
      FacetBucket bucket = iter.next();
      queue.start(getTime(bucket), bucket.getCount());
      while(queue != null && iter.hasNext()) {
        bucket = iter.next();
        queue = queue.add(getTime(bucket), bucket.getCount());
      }
    }
    return flush(queue);
  }

  /**
   * Replays the closed buckets and then the open one into the coarser queue. add sets maxTime to
   * the open bucket's start, so the real maxTime is restored afterwards.
   */
  private DateFacetBuckets flushToNext() {
    final DateFacetBuckets queue = add(startNext(), currentTime, numDocs);
    if (queue != null) {
      queue.maxTime = maxTime;
    }
    return queue;
  }

  /**
   * Copies the closed buckets into a fresh coarser queue. It keeps this queue's min and max rather
   * than the bucket start times that start and add would leave. Returns null when there is no next
   * factory or that queue overflows too.
   */
  private DateFacetBuckets startNext() {
    if (next != null) {
      DateFacetBuckets queue = next.get().start(bucketTimes[0], bucketCounts[0]);
      queue.minTime = minTime;
      for(int i = 1; i < buckets; i++) {
        queue = add(queue, bucketTimes[i], bucketCounts[i]);
      }
      if (queue != null) {
        queue.maxTime = maxTime;
        return queue;
      }
    }
    return null;
  }

  /**
   * Null-propagating helpers, so a chain of calls stops quietly once a queue overflows.
   */
  protected static DateFacetBuckets add(final DateFacetBuckets buckets, final long term, final long count) {
    return buckets != null ? buckets.add(term, count) : null;
  }

  protected static DateFacetBuckets flush(final DateFacetBuckets buckets) {
    return buckets != null ? buckets.flush() : null;
  }

  private static long getTime(final FacetBucket bucket) {
    if (bucket instanceof TermFacetBucket) {
      return ((TermFacetBucket)bucket).longValue();
    } else {
      throw new IllegalArgumentException("Expected Date Bucket, received " + bucket);
    }
  }

  /**
   * Writes unformatted start times and counts with the zone ID, the form addAll reads back when
   * segment responses are merged.
   */
  public void addRawBuckets(FacetBuilder response) throws IOException {
    response.setTotalCount(totalCount());
    if (totalCount() != 0) {
      response.setStatistics(getStatistics());
    }
    response.setAttribute("date.tz", curCal.cal.getTimeZone().getID());
    for(int i = 0; i < buckets; i++) {
      response.add(new TermFacetBucket(Long.valueOf(bucketTimes[i]), bucketCounts[i]));
    }
  }
  
  /**
   * Each interval, in list order, tries to format the buckets into result; the first that yields
   * any wins and is returned. If none does, the buckets move up to the coarser queue, which tries
   * its own intervals.
   */
  public DateInterval addBuckets(Locale locale, FacetBucket[] result) throws IOException {
    if (buckets == 0) {
      return null;
    } else {
      for(DateInterval interval : intervals) {
        final int size = interval.getBuckets(locale, curCal, result, bucketTimes, bucketCounts, buckets);
        if (size != 0) {
          return interval;
        }
      }
      final DateFacetBuckets queue = flush(startNext());
      if (queue != null) {
        return queue.addBuckets(locale, result);
      }
      return null;
    }
  }
}
