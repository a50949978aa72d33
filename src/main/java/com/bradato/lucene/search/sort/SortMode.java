/*
 * Combines sort direction with null placement and supplies placeholder values that put missing
 * values in the right place through ordinary comparison. maxLast says whether a missing value
 * should take the maximum: true for ascending nulls last and for descending nulls first, where the
 * largest value comes first. When it is false, the numeric minimum is used, or null for strings
 * and bytes, which the comparators treat as smallest.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.search.Sort;

import org.apache.lucene.util.BytesRef;

/**
 * Sort direction and placement of null values.
 */
public enum SortMode {
  /** Ascending, NULLs first */
  ASC_NULL_FIRST(true, false),

  /** Ascending, NULLs last */
  ASC_NULL_LAST(true, true),

  /** Descending, NULLs first */
  DESC_NULL_FIRST(false, false),

  /** Descending, NULLs last */
  DESC_NULL_LAST(false, true);

  public final boolean ascending;
  public final boolean nullLast;

  private final boolean maxLast;

  private SortMode(final boolean ascending, final boolean nullLast) {
      this.ascending = ascending;
      this.nullLast = nullLast;
      if (ascending) {
          maxLast = nullLast;
      } else {
          // Example: DESC_NULL_FIRST has ascending false and nullLast false, so maxLast is true,
          // and in descending order the maximum comes first.
          maxLast = !nullLast;
      }
  }

  public long longValue() {
      return maxLast ? Long.MAX_VALUE : Long.MIN_VALUE;
  }

  public int intValue() {
      return maxLast ? Integer.MAX_VALUE : Integer.MIN_VALUE;
  }

  public float floatValue() {
      return maxLast ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
  }

  public double doubleValue() {
      return maxLast ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
  }

  public String stringValue() {
    // Without maxLast the placeholder is null itself, relying on null comparing below every
    // string.
    return maxLast ? "\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF" : null;
  }

  public BytesRef binaryValue() {
    return maxLast ? new BytesRef("\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF") : null;
  }

  public int nullLessThan() {
    // 1 when nulls go last, -1 when they go first; nullGreaterThan below is its exact negation.
    return this.nullLast ? 1 : -1;
  }

  public int nullGreaterThan() {
      return this.nullLast ? -1 : 1;
  }

  /**
   * If {@code nulls} is null or DEFAULT, ascending sorts put nulls last
   * and descending sorts put nulls first.
   **/
  public static SortMode valueOf(final FieldDef field, final boolean asc, final Sort.NullSortOrder nulls) {
      if (nulls == null || nulls == Sort.NullSortOrder.DEFAULT) {
          // Both defaults have maxLast true, so a missing value takes the maximum either way.
          return asc ? ASC_NULL_LAST : DESC_NULL_FIRST;
      }
      return valueOf(asc, nulls);
  }

  public static SortMode valueOf(final boolean asc, final Sort.NullSortOrder nulls) {
      // Any value other than LAST, FIRST included, puts nulls first.
      final boolean nullLast = (nulls == Sort.NullSortOrder.LAST);
      if (asc) {
          return nullLast ? ASC_NULL_LAST : ASC_NULL_FIRST;
      } else {
          return nullLast ? DESC_NULL_LAST : DESC_NULL_FIRST;
      }
  }
}
