/*
 * Gives each constant one bit of an int flag word and offers stateless helpers that test, set and
 * clear that bit on plain ints supplied by the caller.
 */
package com.bradato.lucene.search;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Bit flags set on a query.
 * 
 */
public enum QueryFlags {

  COLLAPSE(0),
  NO_CACHE(1),
  FACET(2),
  CHILDREN(3),
  FLATTEN(4),
  FACET_CHILDREN(5),
  SESSION(6),
  ROLLUP_CHILDREN(7),
  MULTI_SEGMENT(8),
  SCORE(9),
  ROOT_SCORE(10);

  private final int flag;
  private final int inverse;

  /**
   * The bit number becomes a mask and its complement: bit 9 (SCORE) gives flag 512, and inverse
   * has every bit set except bit 9.
   */
  private QueryFlags(final int bit) {
    this.flag = 1 << bit;
    this.inverse = ~flag;
  }

  public boolean isSet(final int flags) {
    return (flags & flag) != 0;
  }

  public boolean isUnset(final int flags) {
    return (flags & flag) == 0;
  }

  public int flag() {
    return flag;
  }

  public int set(final int flags) {
    return flags | flag;
  }

  public int unset(final int flags) {
    return flags & inverse;
  }

  public int apply(final int flags, final boolean set) {
    return set ? set(flags) : unset(flags);
  }

  /**
   * Lists the set flags in declaration order, e.g. flags 5 (bits 0 and 2) gives [COLLAPSE, FACET];
   * bits with no constant are ignored.
   */
  public static String toString(final int flags) {
    List<QueryFlags> f = new ArrayList<QueryFlags>();
    for (QueryFlags flag : EnumSet.allOf(QueryFlags.class)) {
      if (flag.isSet(flags)) {
        f.add(flag);
      }
    }
    return f.toString();
  }
}
