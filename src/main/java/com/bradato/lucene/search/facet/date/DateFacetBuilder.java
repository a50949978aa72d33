/*
 * Sets up the candidate date intervals for a facet request and turns bucket queues into facet
 * responses. The constructor fixes the zone, locale, bucket limit and interval list, using a
 * default list of common steps when the request gives none. newBucketQueue chains one queue per
 * scale from finest to coarsest, each holding the intervals filter keeps for that scale. merge
 * combines segment queues, or segment responses first rebuilt with addAll, by walking all bucket
 * arrays in timestamp order into one new queue. addBuckets writes the chosen interval's buckets
 * and statistics to a response.
 */
package com.bradato.lucene.search.facet.date;

import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.util.PriorityQueue;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFacetBuilder {
  /**
   * Upper limit on the bucket count a request may ask for.
   */
  public static final int MAX_BUCKETS = 10000;
  /**
   * At or below this bucket limit, the default list also gets the multi-step intervals.
   */
  public static final int FULL_INTERVAL_LIMIT = 1000;
  private final Calendar base;
  private final List<DateInterval> intervals = new ArrayList<DateInterval>();
  private final int maxBuckets;
  private final TimeZone timeZone;
  private final Locale locale;
  private final String name;

  public DateFacetBuilder(final Locale locale, final TimeZone timeZone, final DateFacetRequest request) {
    this.name = request.getName();
    // A null zone or locale falls back to the JVM default.
    this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
    this.locale = locale != null ? locale : Locale.getDefault();
    // A request for 50000 buckets is capped at 10000; this value also sizes every result array.
    maxBuckets = Math.min(MAX_BUCKETS, request.getMaxBuckets());
    // Each queue clones this calendar through CalendarBuffer, and intervals receive it when
    // created.
    this.base = Calendar.getInstance(this.timeZone);
    final List<DateFacetRequest.DateFacetInterval> intervals = request.getIntervals();
    // When no intervals are requested, single steps for every resolution are added first. The
    // multi-step ones are added only when maxBuckets is 1000 or fewer.
    if (intervals.size() == 0) {
      addInterval(DateFacetRequest.DateFacetResolution.SECOND, 1);
      addInterval(DateFacetRequest.DateFacetResolution.MINUTE, 1);
      addInterval(DateFacetRequest.DateFacetResolution.HOUR, 1);
      addInterval(DateFacetRequest.DateFacetResolution.DAY, 1);
      addInterval(DateFacetRequest.DateFacetResolution.WEEK, 1);
      addInterval(DateFacetRequest.DateFacetResolution.MONTH, 1);
      addInterval(DateFacetRequest.DateFacetResolution.YEAR, 1);
      if (maxBuckets <= FULL_INTERVAL_LIMIT) {
        addInterval(DateFacetRequest.DateFacetResolution.SECOND, 2);
        addInterval(DateFacetRequest.DateFacetResolution.SECOND, 5);
        addInterval(DateFacetRequest.DateFacetResolution.SECOND, 6);
        addInterval(DateFacetRequest.DateFacetResolution.SECOND, 10);
        addInterval(DateFacetRequest.DateFacetResolution.SECOND, 15);
        addInterval(DateFacetRequest.DateFacetResolution.SECOND, 30);
        addInterval(DateFacetRequest.DateFacetResolution.MINUTE, 2);
        addInterval(DateFacetRequest.DateFacetResolution.MINUTE, 5);
        addInterval(DateFacetRequest.DateFacetResolution.MINUTE, 6);
        addInterval(DateFacetRequest.DateFacetResolution.MINUTE, 10);
        addInterval(DateFacetRequest.DateFacetResolution.MINUTE, 15);
        addInterval(DateFacetRequest.DateFacetResolution.MINUTE, 30);
        addInterval(DateFacetRequest.DateFacetResolution.HOUR, 2);
        addInterval(DateFacetRequest.DateFacetResolution.HOUR, 3);
        addInterval(DateFacetRequest.DateFacetResolution.HOUR, 4);
        addInterval(DateFacetRequest.DateFacetResolution.HOUR, 6);
        addInterval(DateFacetRequest.DateFacetResolution.HOUR, 8);
        addInterval(DateFacetRequest.DateFacetResolution.HOUR, 12);
        addInterval(DateFacetRequest.DateFacetResolution.WEEK, 2);
        addInterval(DateFacetRequest.DateFacetResolution.MONTH, 2);
        addInterval(DateFacetRequest.DateFacetResolution.MONTH, 3);
        addInterval(DateFacetRequest.DateFacetResolution.MONTH, 6);
        addInterval(DateFacetRequest.DateFacetResolution.YEAR, 2);
        addInterval(DateFacetRequest.DateFacetResolution.YEAR, 5);
        addInterval(DateFacetRequest.DateFacetResolution.YEAR, 10);
        addInterval(DateFacetRequest.DateFacetResolution.YEAR, 25);
        addInterval(DateFacetRequest.DateFacetResolution.YEAR, 50);
        addInterval(DateFacetRequest.DateFacetResolution.YEAR, 100);
      }
    } else {
      // Requested intervals are used as given, in request order.
      for (DateFacetRequest.DateFacetInterval interval : intervals) {
        addInterval(interval.getResolution(), interval.getStep());
      }
    }
  }

  /**
   * Built from MONTH down to MILLISECOND, so each factory links to the coarser one made before it.
   * The returned queue has the finest scale that has intervals, or is null when no scale has any.
   */
  public DateFacetBuckets newBucketQueue() {
    DateFacetBuckets.Factory factory = null;
    factory = DateFacetBuckets.getFactory(base, DateInterval.filter(intervals, DateScale.MONTH), maxBuckets, factory);
    factory = DateFacetBuckets.getFactory(base, DateInterval.filter(intervals, DateScale.DAY), maxBuckets, factory);
    factory = DateFacetBuckets.getFactory(base, DateInterval.filter(intervals, DateScale.HOUR), maxBuckets, factory);
    factory = DateFacetBuckets.getFactory(base, DateInterval.filter(intervals, DateScale.MINUTE), maxBuckets, factory);
    factory = DateFacetBuckets.getFactory(base, DateInterval.filter(intervals, DateScale.SECOND), maxBuckets, factory);
    factory = DateFacetBuckets.getFactory(base, DateInterval.filter(intervals, DateScale.MILLISECOND), maxBuckets, factory);
    return factory != null ? factory.get() : null;
  }

  public void addBuckets(FacetBuilder response, DateFacetBuckets buckets) throws IOException {
    // Intervals fill result from the front, and the first null marks the end.
    final FacetBucket[] result = new FacetBucket[maxBuckets];
    final DateInterval interval = buckets.addBuckets(locale, result);
    response.setTotalCount(buckets.totalCount());
    if (buckets.totalCount() != 0) {
      response.setStatistics(buckets.getStatistics());
    }
    response.setAttribute("date.tz", timeZone.getID());
    // Scale and step are set only when some interval produced buckets.
    if (interval != null) {
      response.setAttribute("date.scale", interval.scale.toString());
      response.setAttribute("date.step", interval.step);
    }
    for(int i = 0; i < maxBuckets && result[i] != null; i++) {
      response.add(result[i]);
    }
  }

  /**
   * Same as the FacetBuilder version, but writes to a FacetResponse, with the step boxed as an
   * Integer.
   */
  public void addBuckets(FacetResponse response, DateFacetBuckets buckets) throws IOException {
    final FacetBucket[] result = new FacetBucket[maxBuckets];
    final DateInterval interval = buckets.addBuckets(locale, result);
    response.setTotalCount(buckets.totalCount());
    if (buckets.totalCount() != 0) {
      response.setStatistics(buckets.getStatistics());
    }
    response.setAttribute("date.tz", timeZone.getID());
    if (interval != null) {
      response.setAttribute("date.scale", interval.scale.toString());
      response.setAttribute("date.step", Integer.valueOf(interval.step));
    }
    for(int i = 0; i < maxBuckets && result[i] != null; i++) {
      response.add(result[i]);
    }
  }

  /**
   * DAY, WEEK and YEAR get their own interval types; the other resolutions go through ModInterval
   * with the calendar.
   */
  private static DateInterval getInterval(final Calendar cal, final DateFacetRequest.DateFacetResolution resolution, final int step) {
    switch(resolution) {
    case MILLISECOND: return ModInterval.valueOf(cal, DateScale.MILLISECOND, step);
    case SECOND: return ModInterval.valueOf(cal, DateScale.SECOND, step);
    case MINUTE: return ModInterval.valueOf(cal, DateScale.MINUTE, step);
    case HOUR: return ModInterval.valueOf(cal, DateScale.HOUR, step);
    case DAY: return new StepInterval(DateScale.DAY, step);
    case WEEK: return new WeekInterval(step);
    case MONTH: return ModInterval.valueOf(cal, DateScale.MONTH, step);
    case YEAR: return new YearInterval(step);
    // Any resolution not listed here is rejected.
    default: throw new UnsupportedOperationException("DateFacetResolution of " + resolution + " not supported");
    }
  }

  /**
   * Creates an interval and adds it to the candidate intervals. 
   */
  private void addInterval(final DateFacetRequest.DateFacetResolution resolution, final int step) {
    intervals.add(getInterval(base, resolution, step));
  }

  /**
   * Each non-null response is rebuilt into a fresh queue, and one overflowing rebuild makes the
   * whole merge null. Empty rebuilds are left out of the merge but still pass on the field, the
   * display name and the facet time, of which the largest is kept.
   */
  private DateFacetBuckets merge(final FacetResponse response, final FacetResponse[] responses) {
    final List<DateFacetBuckets> segments = new ArrayList<DateFacetBuckets>(responses.length);
    for(FacetResponse segment : responses) {
      if (segment != null) {
        final DateFacetBuckets buckets = newBucketQueue().addAll(segment);
        if (buckets == null) {
          return null;
        } else {
          if (buckets.size() != 0) {
            // addAll left min and max at bucket start times, so the exact values from the response
            // statistics replace them.
            buckets.setStatistics(segment.getStatistics());
            segments.add(buckets);
          }
          response.setField(segment.getField());
          response.setFacetTime(Math.max(response.getFacetTime(), segment.getFacetTime()));
          response.setDisplayName(segment.getDisplayName());
        }
      }
    }
    return merge(segments);
  }

  /**
   * The zone attribute is set even when the merge gives nothing. An IOException is wrapped in a
   * RuntimeException, and other runtime exceptions pass through unchanged.
   */
  public FacetResponse merge(final FacetResponse... responses) {
    FacetResponse response = new FacetResponse(name);
    response.setAttribute("date.tz", timeZone.getID());
    try {
      DateFacetBuckets buckets;
      if ((buckets = merge(response, responses)) != null) {
        addBuckets(response, buckets);
      }
      return response;
    } catch(RuntimeException e) {
      throw e;
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Same bounding as DateCollector.flush: on every fifth queue, the list collapses into one merged
   * queue. Returns false for a null queue or a failed merge.
   */
  public boolean add(List<DateFacetBuckets> segments, final DateFacetBuckets buckets) {
    if (buckets == null) {
      return false;
    }
    segments.add(buckets);
    if (segments.size() == 5) {
      final DateFacetBuckets m = merge(segments);
      if (m == null) {
        return false;
      }
      segments.clear();
      segments.add(m);
    }
    return true;
  }

  /**
   * A single queue is returned as it is. Otherwise all bucket arrays are walked in timestamp order
   * into one new queue, where equal times from different segments fall into the same open bucket
   * and their counts add up: 10:00 with 3 and 10:00 with 2 give 5. Returns null for a null
   * segment, an empty list, only empty segments or an overflow.
   */
  public DateFacetBuckets merge(List<DateFacetBuckets> segments) {
    if (segments.size() == 1) {
      return segments.get(0);
    } else {
      long minTime = Long.MAX_VALUE, maxTime = Long.MIN_VALUE;
      final MergeQueue pq = new MergeQueue(segments.size());
      for(DateFacetBuckets segment : segments) {
        if (segment == null) {
          return null;
        } else if (segment.size() != 0) {
          pq.fastAdd(new Buckets(segment.bucketTimes, segment.bucketCounts, segment.buckets));
          minTime = Math.min(minTime, segment.minTime);
          maxTime = Math.max(maxTime, segment.maxTime);
        }
      }
      if (pq.size() > 0) {
        DateFacetBuckets queue = newBucketQueue();
        Buckets top = pq.top();
        queue.start(top.terms[top.index], top.counts[top.index]);
        // Advances the top cursor; if it still has buckets, pushDown reorders by its new time,
        // otherwise it is popped.
        if (++top.index < top.size) {
          top = pq.pushDown();
        } else {
          pq.pop();
          top = pq.top();
        }
        while(queue != null && top != null) {
          queue = queue.add(top.terms[top.index], top.counts[top.index]);
          if (++top.index < top.size) {
            top = pq.pushDown();
          } else {
            pq.pop();
            top = pq.top();
          }
        }
        queue = DateFacetBuckets.flush(queue);
        if (queue != null) {
          // start and add set min and max from bucket times, so the extremes of the inputs are put
          // back.
          queue.minTime = minTime;
          queue.maxTime = maxTime;
          return queue;
        }
      }
      return null;
    }
  }

  /**
   * Orders cursors by the time at their current index, with the smallest on top.
   */
  private static final class MergeQueue extends PriorityQueue<Buckets> {
    public MergeQueue(int capacity) {
      super(capacity);
    }

    @Override
    protected boolean lessThan(Buckets a, Buckets b) {
      return a.terms[a.index] < b.terms[b.index];
    }
  }

  /**
   * Read cursor over one segment's arrays, used directly without copying; size limits it to the
   * filled part.
   */
  private static final class Buckets {
    private final long[] terms;
    private final long[] counts;
    private final int size;
    private int index = 0;

    public Buckets(final long[] terms, final long[] counts, final int size) {
      this.terms = terms;
      this.counts = counts;
      this.size = size;
    }
  }
}
