/*
 * Gathers date values from matching documents into date facet buckets. Each value widens the
 * unrounded min and max, is rounded down to the current resolution and counted in a buffer. When
 * the buffer takes no more values, it is sorted and turned into a bucket queue segment, and on
 * every fifth segment the list is merged into one. A segment with a coarser resolution makes later
 * values round more coarsely. collect and getResponse flush what is buffered, merge the segments
 * and write the buckets, and a failed flush turns the collector off.
 */
package com.bradato.lucene.search.facet.date;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.util.NumericSet;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateCollector extends FieldCollector {
  /**
   * Upper size given to the NumericSet buffer.
   */
  private static final int MAX_BUFFER_SIZE = 8192;
  private final DateFacetRequest request;
  private final NumericSet buffer;
  private final DateFacetBuilder builder;
  /**
   * Sorted bucket queues built by flush, kept to at most five by merging.
   */
  private final List<DateFacetBuckets> segments = new ArrayList<DateFacetBuckets>();
  /**
   * When true, collect writes raw bucket start times and counts, which addAll can read back in a
   * later merge, instead of formatted interval buckets.
   */
  private final boolean segmented;
  /**
   * Cleared when a flush fails; after that, values only move min and max, and collect and
   * getResponse output no buckets.
   */
  private boolean available = true;
  /**
   * Rounding step in milliseconds. It starts at 1 and only grows, to the coarsest resolution any
   * segment or merge has reported, so repeated values collapse into fewer buffer keys.
   */
  private long resolution = 1L;
  /**
   * Unrounded extremes of every value seen, kept even after collection is turned off.
   */
  private long minValue = Long.MAX_VALUE;
  private long maxValue = Long.MIN_VALUE;

  public DateCollector(final DateFacetRequest request, final Locale locale, final TimeZone timeZone) {
    this(request, locale, timeZone, false);
  }

  public DateCollector(final DateFacetRequest request, final Locale locale, final TimeZone timeZone, final boolean segmented) {
    this.request = request;
    this.builder = new DateFacetBuilder(locale, timeZone, request);
    buffer = new NumericSet(8, MAX_BUFFER_SIZE);
    this.segmented = segmented;
  }

  /**
   * Flushes the buffer into a last segment, merges all segments and hands the result on. Nothing
   * is written when the collector is off, a flush fails or the merge yields null.
   */
  public void collect(final FacetBuilder response) throws IOException {
    if (available && flush()) {
      final DateFacetBuckets buckets = builder.merge(segments);
      if (buckets != null) {
        // Replaces the merged min and max, which come from rounded bucket times, with the exact
        // extremes.
        buckets.setMinMax(minValue, maxValue);
        if (segmented) {
          buckets.addRawBuckets(response);
        } else {
          builder.addBuckets(response, buckets);
        }
      }
    }
  }

  public FacetResponse getResponse() throws IOException {
    final FacetResponse response = new FacetResponse(request.getName());
    if (available && flush()) {
      final DateFacetBuckets buckets = builder.merge(segments);
      if (buckets != null) {
        builder.addBuckets(response, buckets);
      }
    }
    return response;
  }
  @Override
  public void addNumeric(final int i, final FieldType type, final long bits) throws IOException {
    addDate(i, bits);
  }

  @Override
  public void addDate(final int i, long value) throws IOException {
    minValue = Math.min(minValue, value);
    maxValue = Math.max(maxValue, value);
    if (available) {
      // floorDiv rounds toward negative infinity, so pre-epoch values land in the right bucket:
      // with resolution 3600000, 5400000 becomes 3600000 and -1000 becomes -3600000.
      value = Math.floorDiv(value, resolution) * resolution;
      // A failed add is handled as a full buffer: its contents become a segment, the buffer is
      // emptied and this value starts it again.
      if (!buffer.add(value)) {
        if (flush()) {
          buffer.clear();
          buffer.add(value);
        } else {
          available = false;
        }
      }
    }
  }

  /**
   * Sorting matters because the bucket queue expects ascending timestamps; an empty buffer gives an
   * empty segment.
   */
  private boolean flush() {
    buffer.sort();
    final int size = buffer.size();
    // A fresh queue chain from the builder; start must run before any add.
    DateFacetBuckets segment = builder.newBucketQueue();
    if (size != 0) {
      // The first key opens the queue. The rest are added in ascending order, and each may move
      // the work to a coarser queue.
      segment = segment.start(buffer.getKey(0), buffer.getCount(0));
    }
    for(int i = 1; i < size; i++) {
      segment = segment.add(buffer.getKey(i), buffer.getCount(i));
      // Null means every queue in the chain ran out of room.
      if (segment == null) {
        return false;
      }
    }
    // Closes the last open bucket; this may return a coarser queue, or null when none has room.
    segment = segment.flush();
    if (segment == null) {
      return false;
    }
    // A coarser segment raises the rounding step for values still to come.
    resolution = Math.max(resolution, segment.getResolution());
    segments.add(segment);
    // Merging on every fifth segment keeps the list short, and the merged queue replaces all five.
    if (segments.size() == 5) {
      final DateFacetBuckets m = builder.merge(segments);
      if (m == null) {
        return false;
      }
      resolution = Math.max(resolution, m.getResolution());
      segments.clear();
      segments.add(m);
    }
    return true;
  }
}
