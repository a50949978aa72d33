/*
 * Matches the trie terms of an inclusive int range, which is also used for floats through their
 * sortable int form. valueOf makes exclusive bounds inclusive and turns an empty range into min 1,
 * max 0. terms splits a non-empty range into prefix-coded sub-ranges at the clamped precision step
 * and hands them to LongRange.toTermsEnum. The superclass fields are externalized first, then min,
 * max and precisionStep in that order.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.index.document.IntTrieField;
import com.bradato.lucene.schema.FieldProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

/**
 * Matches the trie terms that {@link IntTrieField} indexes for the ints (or floats, through
 * their sortable int form) of an inclusive range.
 */
public final class IntegerRange extends MultiTermSpan {
  /**
   * The range holds min to max inclusive; min greater than max means it matches nothing.
   */
  private int min;
  private int max;
  private int precisionStep;

  /**
   * For externalization.
   */
  public IntegerRange() {
  }

  /**
   * Private, so bounds pass through the normalizing valueOf or through empty.
   */
  private IntegerRange(final String field, final FieldProperties properties, final int precisionStep,
      final int min, final int max, final float boost) {
    super(field, properties, boost);
    // The same clamp as the indexed field, so query and index split values alike.
    this.precisionStep = Math.max(1, Math.min(IntTrieField.MAX_PRECISION_STEP, precisionStep));
    this.min = min;
    this.max = max;
  }

  /**
   * Exclusive bounds become inclusive ones; a range left empty matches no term.
   */
  public static IntegerRange valueOf(final String field, final FieldProperties properties, final int precisionStep,
      int min, int max, final boolean includeMin, final boolean includeMax, final float boost) {
    // An exclusive lower bound moves up by one; for example, exclusive 5 becomes inclusive 6.
    if (!includeMin) {
      // MAX_VALUE has no successor, since incrementing it would wrap to MIN_VALUE. An exclusive
      // bound there leaves nothing to match.
      if (min == Integer.MAX_VALUE) {
        return empty(field, properties, precisionStep, boost);
      }
      min++;
    }
    if (!includeMax) {
      // In the same way, MIN_VALUE has no predecessor, so an exclusive upper bound there is empty.
      if (max == Integer.MIN_VALUE) {
        return empty(field, properties, precisionStep, boost);
      }
      max--;
    }
    // Exclusive 3 to exclusive 4 becomes min 4, max 3, which is empty.
    return min <= max ? new IntegerRange(field, properties, precisionStep, min, max, boost)
                      : empty(field, properties, precisionStep, boost);
  }

  public static IntegerRange valueOf(final String field, final FieldProperties properties, final int precisionStep,
      final float min, final float max, final boolean includeMin, final boolean includeMax, final float boost) {
    // Sortable ints keep float order, so the int range covers the same floats. An exclusive bound
    // then steps to the adjacent float; for example, an exclusive min of 1.0f becomes the next
    // float above 1.0f.
    return valueOf(field, properties, precisionStep, NumericUtils.floatToSortableInt(min),
        NumericUtils.floatToSortableInt(max), includeMin, includeMax, boost);
  }

  private static IntegerRange empty(final String field, final FieldProperties properties, final int precisionStep, final float boost) {
    // The bounds 1 and 0 give min > max, which terms treats as empty.
    return new IntegerRange(field, properties, precisionStep, 1, 0, boost);
  }

  @Override
  public TermsEnum terms(final Terms terms) throws IOException {
    final List<BytesRef[]> ranges = new ArrayList<BytesRef[]>();
    // An empty range skips the split and passes an empty list of sub-ranges.
    if (min <= max) {
      NumericUtils.splitIntRange(new NumericUtils.IntRangeBuilder() {
        @Override
        public void addRange(final BytesRef minPrefixCoded, final BytesRef maxPrefixCoded) {
          // Each sub-range is kept as a low and high pair of prefix-coded terms.
          ranges.add(new BytesRef[] { BytesRef.deepCopyOf(minPrefixCoded), BytesRef.deepCopyOf(maxPrefixCoded) });
        }
      }, precisionStep, min, max);
    }
    return LongRange.toTermsEnum(terms, ranges);
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ min ^ (31 * max);
  }

  @Override
  public boolean equals(final Object other) {
    if (other instanceof IntegerRange && super.equals(other)) {
      final IntegerRange o = (IntegerRange) other;
      // The precision step is compared as well, because it decides which terms the split produces.
      return min == o.min && max == o.max && precisionStep == o.precisionStep && boost == o.boost;
    }
    return false;
  }

  @Override
  public String toString() {
    // Prints the inclusive bounds after normalization, so an empty range shows [1 TO 0] and a
    // float range shows sortable ints.
    return "[" + min + " TO " + max + "]";
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // Reads in the same order that writeExternal writes.
    min = in.readInt();
    max = in.readInt();
    precisionStep = in.readInt();
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeInt(min);
    out.writeInt(max);
    out.writeInt(precisionStep);
  }
}
