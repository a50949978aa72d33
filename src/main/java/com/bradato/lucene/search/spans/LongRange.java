/*
 * Turns an inclusive range of longs into the trie terms that cover it. The valueOf methods make
 * exclusive bounds inclusive, or build an empty range with min 1 and max 0. The terms method asks
 * NumericUtils to split the range, at the precision step, into prefix-coded subranges, and
 * toTermsEnum sorts these and hands them to a RangeTermsEnum over the field's terms. The bounds
 * and step are the whole state that externalization writes and reads back.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.index.document.LongTrieField;
import com.bradato.lucene.schema.FieldProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

/**
 * Matches the trie terms that {@link LongTrieField} indexes for the longs (or doubles, through
 * their sortable long form) of an inclusive range.
 */
public final class LongRange extends MultiTermSpan {
  private long min;
  private long max;
  private int precisionStep;

  /**
   * For externalization.
   */
  public LongRange() {
  }

  private LongRange(final String field, final FieldProperties properties, final int precisionStep,
      final long min, final long max, final float boost) {
    super(field, properties, boost);
    // The same clamp as the indexed field, so query and index split values alike.
    this.precisionStep = Math.max(1, Math.min(LongTrieField.MAX_PRECISION_STEP, precisionStep));
    this.min = min;
    this.max = max;
  }

  /**
   * Exclusive bounds become inclusive ones; a range left empty matches no term.
   */
  public static LongRange valueOf(final String field, final FieldProperties properties, final int precisionStep,
      long min, long max, final boolean includeMin, final boolean includeMax, final float boost) {
    // Excluding Long.MAX_VALUE as the lower bound leaves nothing, and min++ would wrap to
    // Long.MIN_VALUE. For example, (5, 10) with both bounds exclusive becomes [6, 9].
    if (!includeMin) {
      if (min == Long.MAX_VALUE) {
        return empty(field, properties, precisionStep, boost);
      }
      min++;
    }
    if (!includeMax) {
      // Here max-- would wrap to Long.MAX_VALUE, so excluding Long.MIN_VALUE gives an empty range
      // instead.
      if (max == Long.MIN_VALUE) {
        return empty(field, properties, precisionStep, boost);
      }
      max--;
    }
    // Bounds can cross after the adjustment: (5, 6) with both bounds exclusive gives min 6 and max
    // 5, so the range is empty.
    return min <= max ? new LongRange(field, properties, precisionStep, min, max, boost)
                      : empty(field, properties, precisionStep, boost);
  }

  public static LongRange valueOf(final String field, final FieldProperties properties, final int precisionStep,
      final double min, final double max, final boolean includeMin, final boolean includeMax, final float boost) {
    // The sortable long form keeps the order of doubles, so a double range maps onto a long range
    // over the same values.
    return valueOf(field, properties, precisionStep, NumericUtils.doubleToSortableLong(min),
        NumericUtils.doubleToSortableLong(max), includeMin, includeMax, boost);
  }

  private static LongRange empty(final String field, final FieldProperties properties, final int precisionStep, final float boost) {
    // Since min 1 is greater than max 0, terms skips the split and the enum gets no ranges.
    return new LongRange(field, properties, precisionStep, 1L, 0L, boost);
  }

  @Override
  public TermsEnum terms(final Terms terms) throws IOException {
    final List<BytesRef[]> ranges = new ArrayList<BytesRef[]>();
    if (min <= max) {
      NumericUtils.splitLongRange(new NumericUtils.LongRangeBuilder() {
        @Override
        public void addRange(final BytesRef minPrefixCoded, final BytesRef maxPrefixCoded) {
          // Each pair is copied so that the stored bytes do not depend on the references the
          // builder passes in.
          ranges.add(new BytesRef[] { BytesRef.deepCopyOf(minPrefixCoded), BytesRef.deepCopyOf(maxPrefixCoded) });
        }
      }, precisionStep, min, max);
    }
    return toTermsEnum(terms, ranges);
  }

  /**
   * The split gives disjoint ranges grouped by precision; the enum needs them in term order.
   */
  static TermsEnum toTermsEnum(final Terms terms, final List<BytesRef[]> ranges) throws IOException {
    // The ranges are disjoint, so sorting by lower bound alone puts them fully in term order.
    Collections.sort(ranges, new Comparator<BytesRef[]>() {
      @Override
      public int compare(final BytesRef[] a, final BytesRef[] b) {
        return a[0].compareTo(b[0]);
      }
    });
    final RangeTermsEnum iter = new RangeTermsEnum(terms.iterator());
    for (BytesRef[] range : ranges) {
      iter.addRange(range[0], range[1]);
    }
    return iter;
  }

  @Override
  public int hashCode() {
    // This leaves out precisionStep and boost, which equals also compares, so equal objects still
    // hash alike.
    return super.hashCode() ^ Long.hashCode(min) ^ Long.hashCode(max);
  }

  @Override
  public boolean equals(final Object other) {
    if (other instanceof LongRange && super.equals(other)) {
      final LongRange o = (LongRange) other;
      return min == o.min && max == o.max && precisionStep == o.precisionStep && boost == o.boost;
    }
    return false;
  }

  @Override
  public String toString() {
    // A double range prints its sortable longs here, and an empty range prints [1 TO 0].
    return "[" + min + " TO " + max + "]";
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // Fields are read in the order writeExternal writes them (min, max, step), after the
    // superclass state.
    min = in.readLong();
    max = in.readLong();
    precisionStep = in.readInt();
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeLong(min);
    out.writeLong(max);
    out.writeInt(precisionStep);
  }
}
