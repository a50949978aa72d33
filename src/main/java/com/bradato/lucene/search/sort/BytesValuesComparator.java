/*
 * Sorts on a field's SortedDocValues, keeping per slot an ordinal plus the SortedDocValues it came
 * from; a null source means the document lacks the field and holds nullOrd. Ordinals from the same
 * source are compared as integers, while differing sources have their terms looked up and compared
 * as unsigned bytes. In compareTop a per-segment heap of ordinals filters documents: when insert
 * refuses an ordinal the doc is reported as non-competitive without comparing. setSegment clears
 * the heap because ordinals only have meaning within one segment.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.document.cache.BinaryField;
import com.bradato.lucene.util.IntegerHeap;
import com.bradato.lucene.util.IntegerMaxHeap;
import com.bradato.lucene.util.IntegerMinHeap;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Implements a comparator for string fields. This class ignores the
 * expressions on the sort fields and is much faster.
 */
public class BytesValuesComparator extends SortComparator {

  /**
   * Per-segment doc values, null for segments without the field.
   */
  private final SortedDocValues[] values;
  /**
   * Per-segment docs-with-field bits, replaced by MatchNoBits when no sorted values exist so they
   * can always be queried.
   */
  private final Bits[] bits;
  private final BytesRef nullValue;
  /**
   * Ordinal standing for a missing value; topIndex starts with it, so before setTop the top counts
   * as missing.
   */
  private final int nullOrd;
  private final int[] slots;
  private final SortedDocValues[] segments;
  private final IntegerHeap segmentHeap;
  private final int nonCompetitive;
  private int topIndex;
  private SortedDocValues topValues;
  private Bits currentBits;
  private SortedDocValues currentValues;

  public BytesValuesComparator(String field, SortInfo sort, SortMode order)
      throws IOException {
    super(order.ascending);
    this.slots = sort.intSlots();
    this.segments = sort.objectSlots(SortedDocValues.class);
    this.nullValue = order.binaryValue();
    this.nullOrd = order.intValue();
    this.topIndex = nullOrd;
    // Ascending order pairs a max heap with lessThan as the non-competitive answer; descending
    // mirrors this with a min heap and greaterThan.
    if (order.ascending) {
      this.segmentHeap = new IntegerMaxHeap(sort.malloc, slots.length);
      this.nonCompetitive = lessThan;
    } else {
      this.segmentHeap = new IntegerMinHeap(sort.malloc, slots.length);
      this.nonCompetitive = greaterThan;
    }
    this.bits = new Bits[sort.reader.size()];
    this.values = new SortedDocValues[bits.length];
    for (int i = 0; i < bits.length; i++) {
      LeafReader reader = sort.reader.getSegment(i).reader();
      bits[i] = reader.getDocsWithField(field);
      // Sorted values are requested only when docs-with-field bits exist; a segment with bits but
      // no sorted values also ends up with MatchNoBits.
      if (bits[i] != null) {
        values[i] = reader.getSortedDocValues(field);
      }
      if (values[i] == null) {
        bits[i] = new Bits.MatchNoBits(reader.maxDoc());
      }
    }
  }

  @Override
  public final void setSegment(int index, int base) throws IOException {
    currentBits = bits[index];
    currentValues = values[index];
    segmentHeap.clear();
  }

  @Override
  public final int compareRandom(int index, int base, int doc)
      throws IOException {
    if (bits[index].get(doc)) {
      // Ordinals are only comparable within one SortedDocValues, so a different source forces a
      // term comparison; a null topValues means the top is missing and nullOrd is compared
      // directly.
      if (values[index] != topValues && topValues != null) {
        return compareTop(values[index].get(doc));
      } else {
        return compareOrds(topIndex, values[index].getOrd(doc));
      }
    } else {
      return compareOrds(topIndex, nullOrd);
    }
  }

  @Override
  public final int compare(int a, int b) {
    int primary = slots[a];
    int secondary = slots[b];
    // A null source on either side means a missing value, whose stored nullOrd is compared as an
    // ordinal.
    if (segments[a] != segments[b] && segments[a] != null && segments[b] != null) {
      return compare(segments[a].lookupOrd(primary), segments[b].lookupOrd(secondary));
    } else {
      return compareOrds(primary, secondary);
    }
  }

  @Override
  public final int compareTop(int doc) throws IOException {
    if (currentBits.get(doc)) {
      int index = currentValues.getOrd(doc);
      // The ordinal is compared only if the heap accepts it.
      if (segmentHeap.insert(index)) {
        if (currentValues != topValues && topValues != null) {
          return compareTop(currentValues.lookupOrd(index));
        } else {
          return compareOrds(topIndex, index);
        }
      } else {
        return nonCompetitive;
      }
    } else {
      return compareOrds(topIndex, nullOrd);
    }
  }

  @Override
  public final void setTop(int top) {
    this.topIndex = slots[top];
    this.topValues = segments[top];
  }

  @Override
  public final void set(int slot, int doc) throws IOException {
    if (currentBits.get(doc)) {
      // Both ordinal and source are stored so later comparisons can tell whether two ordinals
      // share a source.
      slots[slot] = currentValues.getOrd(doc);
      segments[slot] = currentValues;
    } else {
      slots[slot] = nullOrd;
      segments[slot] = null;
    }
  }

  @Override
  public final String get(int slot) {
    if (segments[slot] != null) {
      return toString(segments[slot].lookupOrd(slots[slot]));
    } else {
      return toString(nullValue);
    }
  }

  @Override
  public final String encode(int index, int base, int doc) throws IOException {
    if (bits[index].get(doc)) {
      return toString(values[index].get(doc));
    } else {
      return toString(nullValue);
    }
  }

  protected String toString(BytesRef value) {
    // A null value gives a null string.
    return value != null ? BinaryField.toString(value) : null;
  }

  private int compareOrds(int a, int b) {
    // Ordinal order is reported through the inherited lessThan and greaterThan values rather than
    // plain -1 and 1.
    if (a > b) {
      return greaterThan;
    } else if (a < b) {
      return lessThan;
    } else {
      return 0;
    }
  }

  private int compareTop(BytesRef term) {
    return compare(topValues.lookupOrd(topIndex), term);
  }

  private int compare(BytesRef a, BytesRef b) {
    final byte[] ab = a.bytes;
    int                   ai = a.offset;
    final byte[]          bb = b.bytes;
    int                   bi = b.offset;

    // limit indexes a's array; bi advances in step so b is read at the same relative position.
    final int limit = ai + Math.min(a.length, b.length);

    while (ai < limit) {
      final byte ac = ab[ai];
      final byte bc = bb[bi];

      // Bytes are compared as unsigned values, as Lucene does.
      if (ac != bc) {
        // For example 0x61 and 0xE9 compare as 97 below 233, although 0xE9 is negative as a Java
        // byte.
        return (ac & 0xFF) < (bc & 0xFF) ? lessThan : greaterThan;
      }

      ai++;
      bi++;
    }

    if (a.length != b.length) {
      // With an equal prefix the shorter value sorts first, so "ab" comes before "abc".
      return a.length < b.length ? lessThan : greaterThan;
    }

    return 0;
  }
}
