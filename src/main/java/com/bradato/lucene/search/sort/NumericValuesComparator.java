/*
 * Sorts by a field's numeric doc values read directly from each index segment. The constructor
 * fetches, per segment, a docs-with-field bitset and a value reader, and documents outside the
 * bitset get the SortMode default. setSegment selects the current pair; compareTop caches the
 * value it reads so set can reuse it for the same doc. compareRandom and encode go through
 * getValue, which reads any segment by id and leaves the cache alone.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.NumberUtils;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.util.Bits;

/**
 * Computes a sort ordering using the numeric doc values of a field.
 */
public final class NumericValuesComparator extends SortComparator {
  private final long[] values;
  private final Bits[] bits;
  private final long defaultValue;
  private Bits currentBits;

  private NumericDocValues[] docValues;
  private NumericDocValues currentDocValues;
  private long nextRow = -1;
  private long nextValue;
  private long top;

  public NumericValuesComparator(final String field, final SortInfo sort, SortMode order) throws IOException {
    super(order.ascending);
    this.values = sort.longSlots();
    // Long.MAX_VALUE or Long.MIN_VALUE depending on the mode, so missing values sort where nulls
    // belong.
    this.defaultValue = order.longValue();

    final LeafReaderContext[] segments = sort.reader.getSegments();
    this.docValues = new NumericDocValues[segments.length];
    this.bits = new Bits[segments.length];

    for (int i = 0; i < segments.length; i++) {
      this.bits[i] = segments[i].reader().getDocsWithField(field);

      this.docValues[i] = segments[i].reader().getNumericDocValues(field);

      // If either part is missing, the bitset becomes one that matches nothing, sized to the
      // segment's maxDoc, so every doc takes the default and the value reader is never read.
      if (this.docValues[i] == null || this.bits[i] == null) {
        this.bits[i] = new Bits.MatchNoBits(segments[i].reader().maxDoc());
      }
    }
  }

  @Override
  public void setSegment(final int segmentId, final int segmentOffset) throws IOException {
    this.currentBits = this.bits[segmentId];
    this.currentDocValues = this.docValues[segmentId];
    // Clears the cache because doc ids restart per segment.
    this.nextRow = -1;
  }

  @Override
  public final int compare(final int slot1, final int slot2) {
    long x = values[slot1];
    long y = values[slot2];
    return x > y ? greaterThan : x < y ? lessThan : 0;
  }

  @Override
  public int compareRandom(final int segmentId, final int segmentOffset, final int doc) throws IOException {
    final long y = getValue(segmentId, doc);
    return top > y ? greaterThan : top < y ? lessThan : 0;
  }

  private long getValue(final int segmentId, final int doc) {
    // The bitset is tested before the value reader is touched; that order keeps a segment with no
    // doc values from ever reading a null reader.
    return (this.bits[segmentId].get(doc)
      ? this.docValues[segmentId].get(doc)
      : defaultValue);
  }

  @Override
  public final int compareTop(final int doc) throws IOException {
    this.nextRow = doc;
    this.nextValue = currentBits.get(doc) ? currentDocValues.get(doc) : defaultValue;
    return top > this.nextValue ? greaterThan : top < this.nextValue ? lessThan : 0;
  }

  @Override
  public final void setTop(final int slot) {
    this.top = values[slot];
  }

  @Override
  public final void set(final int slot, final int doc) throws IOException {
    // Reuses the value compareTop just read when set is called for the same doc.
    if (this.nextRow == doc) {
      values[slot] = this.nextValue;
    } else {
      values[slot] = this.currentBits.get(doc) ? this.currentDocValues.get(doc) : defaultValue;
    }
  }

  @Override
  public String get(int slot) {
    return NumberUtils.encodeLong7bit(this.values[slot]);
  }

  @Override
  public String encode(int segmentId, int segmentOffset, int doc) throws IOException {
    return NumberUtils.encodeLong7bit(getValue(segmentId, doc));
  }
}
