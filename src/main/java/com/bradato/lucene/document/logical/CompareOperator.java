/*
 * Encodes each comparison operator as three flags, giving its result when the left side is less
 * than, equal to or greater than the right. Every comparison method reduces its operands to one of
 * those three cases and returns the matching flag. Scalar overloads cover primitives, strings,
 * points and Comparable objects. The buffer overloads test every value of a FieldBuffer against
 * one value and return true as soon as any value satisfies the operator, so an empty buffer gives
 * false. Each buffer method exists in both argument orders, so the single value may stand on
 * either side without reversing the operator.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.search.fields.Compare;

import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

public enum CompareOperator
{
  /**
   * Flags are (lt, eq, gt). For example, LE is (true, true, false), so it holds for less or equal,
   * and NE is true for less or greater.
   */
  EQ(false, true,  false), LT(true, false, false), GT(false, false, true),
  LE(true,  true,  false), GE(false, true,  true), NE(true,  false, true);

  public final boolean lt;
  public final boolean eq;
  public final boolean gt;

  CompareOperator(boolean lt, boolean eq, boolean gt) {
    this.lt = lt;
    this.eq = eq;
    this.gt = gt;
  }

  @SuppressWarnings("rawtypes")
  public boolean compare(long left, long right)  {
    if (left < right) return lt;
    if (left == right) return eq;
    return gt;
  }

  @SuppressWarnings("rawtypes")
  public boolean compare(int left, int right)  {
    if (left < right) return lt;
    if (left == right) return eq;
    return gt;
  }

  @SuppressWarnings("rawtypes")
  public boolean compare(boolean left, boolean right)  {
    // Boolean.compare orders false before true, so GT(true, false) is true.
    final int cmp = Boolean.compare(left, right);
    if (cmp < 0) return lt;
    if (cmp == 0) return eq;
    return gt;
  }

  @SuppressWarnings("rawtypes")
  public boolean compare(float left, float right)  {
    // Float.compare treats NaN as equal to NaN and greater than every other value, and orders -0.0
    // before 0.0, unlike the == operator.
    final int cmp = Float.compare(left, right);
    if (cmp < 0) return lt;
    if (cmp == 0) return eq;
    return gt;
  }

  @SuppressWarnings("rawtypes")
  public boolean compare(double left, double right)  {
    final int cmp = Double.compare(left, right);
    if (cmp < 0) return lt;
    if (cmp == 0) return eq;
    return gt;
  }

  @SuppressWarnings("rawtypes")
  public boolean compareString(CharSequence left, CharSequence right) {
    final int alen = left.length();
    final int blen = right.length();

    final int len = alen < blen ? alen : blen;
    for (int i = 0; i < len; i++) {
      final int ac = left.charAt(i);
      final int bc = right.charAt(i);
      if (ac < bc) return lt;
      if (ac > bc) return gt;
    }

    if (alen == blen) return eq;
    if (alen < blen) return lt;
    return gt;
  }

  @SuppressWarnings("rawtypes")
  public boolean comparePoint(double x1, double y1, double x2, double y2) {
    // The ordering of points is whatever Point.compare defines; only its sign is used here.
    final int cmp = Point.compare(x1, y1, x2, y2);
    if (cmp < 0) return lt;
    if (cmp == 0) return eq;
    return gt;
  }

  @SuppressWarnings("rawtypes")
  public <T extends Comparable> boolean compareObject(T left, T right) {
    final int cmp = left.compareTo(right);
    if (cmp < 0) return lt;
    if (cmp == 0) return eq;
    return gt;
  }

  /**
   * Any-match over the buffer: buffer [1, 5] with GT and 3 fails on 1, succeeds on 5 and returns
   * true. With NE, [3, 3] against 3 is false while [3, 4] is true.
   */
  public boolean compareBoolean(FieldBuffer buffer, boolean value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(buffer.getBoolean(i), value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The single value stays on the left, so LT here means value < element, not element < value.
   */
  public boolean compareBoolean(boolean value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(value, buffer.getBoolean(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean compareInteger(FieldBuffer buffer, int value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(buffer.getInteger(i), value)) {
        return true;
      }
    }
    return false;
  }

  public boolean compareInteger(int value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(value, buffer.getInteger(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean compareLong(FieldBuffer buffer, long value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(buffer.getLong(i), value)) {
        return true;
      }
    }
    return false;
  }

  public boolean compareLong(long value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(value, buffer.getLong(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean compareFloat(FieldBuffer buffer, float value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(buffer.getFloat(i), value)) {
        return true;
      }
    }
    return false;
  }

  public boolean compareFloat(float value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(value, buffer.getFloat(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean compareDouble(FieldBuffer buffer, double value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(buffer.getDouble(i), value)) {
        return true;
      }
    }
    return false;
  }

  public boolean compareDouble(double value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(value, buffer.getDouble(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Money values are compared as raw longs.
   */
  public boolean compareMoney(FieldBuffer buffer, long value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(buffer.getMoney(i), value)) {
        return true;
      }
    }
    return false;
  }

  public boolean compareMoney(long value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(value, buffer.getMoney(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * BigDecimal.compareTo ignores scale, so 2.0 and 2.00 count as equal.
   */
  public boolean compareDecimal(FieldBuffer buffer, BigDecimal value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compareObject(buffer.getDecimal(i), value)) {
        return true;
      }
    }
    return false;
  }

  public boolean compareDecimal(BigDecimal value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compareObject(value, buffer.getDecimal(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Dates are compared as stored longs with no resolution adjustment here; callers cast buffers to
   * the chosen resolution beforehand.
   */
  public boolean compareDate(FieldBuffer buffer, long value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(buffer.getDate(i), value)) {
        return true;
      }
    }
    return false;
  }

  public boolean compareDate(long value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compare(value, buffer.getDate(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean compareString(FieldBuffer buffer, CharSequence value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compareString(buffer.getString(i), value)) {
        return true;
      }
    }
    return false;
  }

  public boolean compareString(CharSequence value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compareString(value, buffer.getString(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * X and Y are read at the same index i, so both coordinates of one point are compared together.
   */
  public boolean comparePoint(FieldBuffer buffer, double x, double y) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (comparePoint(buffer.getPointX(i), buffer.getPointY(i), x, y)) {
        return true;
      }
    }
    return false;
  }

  public boolean comparePoint(double x, double y, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (comparePoint(x, y, buffer.getPointX(i), buffer.getPointY(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean compareShape(FieldBuffer buffer, Shape value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compareObject(buffer.getShape(i), value)) {
        return true;
      }
    }
    return false;
  }

  public boolean compareShape(Shape value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compareObject(value, buffer.getShape(i))) {
        return true;
      }
    }
    return false;
  }

  public boolean compareBytes(FieldBuffer buffer, BytesRef value) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compareObject(buffer.getBytes(i), value)) {
        return true;
      }
    }
    return false;
  }

  public boolean compareBytes(BytesRef value, FieldBuffer buffer) {
    final int size = buffer.size();
    for (int i = 0; i < size; i++) {
      if (compareObject(value, buffer.getBytes(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gives the operator that holds after swapping the operands: a < b is the same as b > a. EQ and
   * NE are symmetric and map to themselves.
   */
  public CompareOperator reverse() {
    switch (this) {
    case EQ: return EQ;
    case NE: return NE;
    case LT: return GT;
    case LE: return GE;
    case GT: return LT;
    case GE: return LE;
    default:
      throw new UnsupportedOperationException("Unsupported CompareOperator: " + this);
    }
  }

  /**
   * Maps the SDK operator one to one onto this enum.
   */
  public static CompareOperator valueOf(Compare.Operator value) {
    switch (value) {
    case EQ: return EQ;
    case LT: return LT;
    case GT: return GT;
    case LE: return LE;
    case GE: return GE;
    case NE: return NE;
    default:
      throw new UnsupportedOperationException("Unsupported CompareOperator: " + value);
    }
  }
}
