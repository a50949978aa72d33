/*
 * Base of the sort comparators: subclasses store per-slot values through set, cache the queue's
 * top through setTop and compare slots, the top or arbitrary documents. Direction is fixed at
 * construction as a factor and as precomputed lessThan and greaterThan results, which subclasses
 * return in place of raw -1 and 1 so a descending sort flips every result without extra
 * arithmetic. The shared helpers compare Comparable objects, floats and doubles with the same
 * direction applied.
 */
package com.bradato.lucene.search.sort;

import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;

import org.apache.lucene.search.Scorer;

public abstract class SortComparator extends FieldCollector {
  private final int factor;
  protected final int lessThan;
  protected final int greaterThan;

  /** Ascending order. */
  SortComparator() {
      this.factor = 1;
      this.lessThan = -1;
      this.greaterThan = 1;
  }
  
  /**
   * Descending swaps the two results: lessThan becomes 1 and greaterThan becomes -1.
   */
  public SortComparator(final boolean asc) {
    if (asc) {
      this.lessThan = -1;
      this.greaterThan = 1;
      this.factor = 1;
    } else {
      this.factor = -1;
      this.lessThan = 1;
      this.greaterThan = -1;
    }
  }

  public final boolean isAscending() {
    return factor > 0;
  }
  public final boolean isDescending() {
    return factor < 0;
  }
  
  public void setScorer(Scorer scorer) {}
  
  public abstract void setSegment(final int segmentId, final int segmentOffset) throws IOException;
  
  public abstract int compare(final int slot1, final int slot2);
  public abstract int compareTop(final int doc) throws IOException;
  public abstract int compareRandom(final int segmentId, final int segmentOffset, final int doc) throws IOException;

  public abstract void setTop(final int slot);
  public abstract void set(final int slot, final int doc) throws IOException;
  
  public abstract String encode(int segmentId, int segmentOffset, int doc) throws IOException; 
  public abstract String get(int slot);
  
  
  protected final <V extends Comparable> int compare(final V x, final V y) {
      // The reference check also covers two nulls, which compare equal.
      if (x == y) return 0;
      // Null counts as smaller than any value before the direction is applied, so it comes first
      // ascending and last descending.
      if (x == null) return lessThan;
      if (y == null) return greaterThan;
      // Only the sign of compareTo matters; multiplying by factor reverses it for descending.
      return factor * x.compareTo(y);
  }
  
  protected final int compare(final float x, final float y) {
      if (x > y) return greaterThan;
      if (x < y) return lessThan;
      
      // equal or NaN values: order by the raw bit patterns
      int x2 = Float.floatToIntBits(x);
      // Bit patterns give a total order: NaN has one canonical pattern so NaN equals NaN, NaN
      // sorts above every number including infinity, and -0.0 sorts before 0.0.
      int y2 = Float.floatToIntBits(y);
      
      if (x2 == y2) return 0;
      return x2 < y2 ? lessThan : greaterThan;
  }

  protected final int compare(final double x, final double y) {
      if (x > y) return greaterThan;
      if (x < y) return lessThan;

      // equal or NaN values: order by the raw bit patterns
      long x2 = Double.doubleToLongBits(x);
      // Same bit-pattern ordering as for floats, so NaN ties with NaN and sorts after every other
      // double.
      long y2 = Double.doubleToLongBits(y);

      if (x2 == y2) return 0;
      return x2 < y2 ? lessThan : greaterThan;
  }
}
