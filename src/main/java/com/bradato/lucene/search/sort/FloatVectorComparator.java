/*
 * Orders documents by a float read from one vector per index segment, keeping one float per queue
 * slot. setSegment picks the current segment's vector, and compareTop reads a document's value and
 * caches it so that a following set for the same document reuses it instead of reading again.
 * compareRandom and encode read any segment by id and leave the current-segment state and cache
 * untouched.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.util.FloatVector;

import java.io.IOException;

/**
 * Computes a sort ordering based on a (possibly computed) float expression.
 */
public final class FloatVectorComparator extends SortComparator {
  private final float[] values;

  private FloatVector[] segments;
  private FloatVector source;
  private long nextRow = -1;
  private float nextValue;
  private float top;

  public FloatVectorComparator(final FloatVector[] segments, final SortInfo sort,
                               boolean asc, final float defaultValue) {
    super(asc);
    this.values = sort.floatSlots();
    this.segments = segments;
    for (int i = 0; i < segments.length; i++) {
      // Null entries are replaced in the caller's array itself by
      // FloatVector.valueOf(defaultValue), so later reads never need a null check.
      if(segments[i] == null) segments[i] = FloatVector.valueOf(defaultValue);
    }
  }

  @Override
  public void setSegment(final int segmentId, final int segmentOffset) throws IOException {
    this.source = segments[segmentId];
    // Doc ids restart in each segment, so the cache is cleared; otherwise doc 5 here could reuse
    // doc 5's value from the previous segment.
    this.nextRow = -1;
  }

  @Override
  public final int compare(final int slot1, final int slot2) {
    return compare(values[slot1], values[slot2]);
  }

  @Override
  public int compareRandom(final int segmentId, final int segmentOffset, final int doc) throws IOException {
    return compare(top, segments[segmentId].floatValue(doc));
  }

  @Override
  public final int compareTop(final int doc) throws IOException {
    this.nextRow = doc;
    this.nextValue = this.source.floatValue(doc);
    return compare(top, this.nextValue);
  }

  @Override
  public final void setTop(final int slot) {
    this.top = values[slot];
  }

  @Override
  public final void set(final int slot, final int doc) throws IOException {
    // The cache only hits when set follows compareTop for the same doc in the same segment; any
    // other doc is read fresh.
    values[slot] = nextRow == doc ? nextValue : source.floatValue(doc);
  }

  @Override
  public String get(int slot) {
    return NumberUtils.encodeFloat7bit(this.values[slot]);
  }

  @Override
  public String encode(int segmentId, int segmentOffset, int doc) throws IOException {
    return NumberUtils.encodeFloat7bit(segments[segmentId].floatValue(doc));
  }
}
