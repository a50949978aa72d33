/*
 * Folds every value pushed through the collector callbacks into one pending flag, which accept
 * reads and clears while counting lookups and matches. Numbers count as set when non-zero, strings
 * and binaries when non-empty, and decimals when they compare unequal to zero. Points and shapes
 * always set the flag. The flag is OR-ed, so several values before one accept yield a single
 * match.
 */
package com.bradato.lucene.document;

import com.bradato.sdk.geo.Shape;

import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

public final class FieldFilter extends FieldCollector {
  /**
   * Set by any add call with a non-empty value and cleared only by accept, so values carry over
   * until the next accept.
   */
  private boolean nextValue = false;
  private int lookups = 0;
  private int matches = 0;

  public int lookups() {
    return lookups;
  }

  public int matches() {
    return matches;
  }

  /**
   * Each call counts as a lookup; a pending flag also counts as a match and is consumed, so a
   * second accept with no new values returns false.
   */
  public boolean accept() {
    ++lookups;
    if (nextValue) {
      ++matches;
      nextValue = false;
      return true;
    }
    return false;
  }

  @Override
  public void addBoolean(int i, boolean value) {
    nextValue = nextValue || value;
  }

  @Override
  public void addInteger(int i, int value) {
    nextValue = nextValue || (value != 0);
  }

  @Override
  public void addLong(int i, long value) {
    nextValue = nextValue || (value != 0L);
  }

  @Override
  public void addFloat(int i, float value) {
    nextValue = nextValue || (value != 0.0f);
  }

  @Override
  public void addDouble(int i, double value) {
    nextValue = nextValue || (value != 0.0);
  }

  @Override
  public void addString(int i, CharSequence value) {
    nextValue = nextValue || (value.length() > 0);
  }

  @Override
  public void addBinary(int i, BytesRef value) {
    nextValue = nextValue || (value.length > 0);
  }

  @Override
  public void addDate(int i, long value) {
    nextValue = nextValue || (value != 0L);
  }

  @Override
  public void addMoney(int i, long value) {
    nextValue = nextValue || (value != 0L);
  }

  @Override
  public void addDecimal(int i, BigDecimal value) {
    // compareTo ignores scale, so 0.00 counts as zero here, where equals would not.
    nextValue = nextValue || (value.compareTo(BigDecimal.ZERO) != 0);
  }

  @Override
  public void addPoint(int i, double x, double y) {
    nextValue = true;
  }

  @Override
  public void addShape(int i, Shape value) {
    nextValue = true;
  }
}
