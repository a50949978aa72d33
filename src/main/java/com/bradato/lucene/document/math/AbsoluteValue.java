/*
 * Passes every numeric value it receives on to the sink as its absolute value, keeping the
 * declared field type and scale. The argument index i is ignored and every result goes to sinkId.
 * Instances come only from valueOf, which accepts six numeric field types and throws for any
 * other.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;
import java.math.BigDecimal;

final class AbsoluteValue extends UnaryFunction {
  private final FieldType type;
  private final int scale;

  private AbsoluteValue(FieldType type, int scale) {
    this.type = type;
    this.scale = scale;
  }

  @Override
  public FieldType getType() {
    return type;
  }

  @Override
  public int getScale() {
    return scale;
  }

  @Override
  public void addDouble(int i, double value) throws IOException {
    sink.addDouble(sinkId, Math.abs(value));
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
    // Math.abs(Integer.MIN_VALUE) overflows and returns Integer.MIN_VALUE, so that one input stays
    // negative. The same holds for Long.MIN_VALUE in addLong and addMoney.
    sink.addInteger(sinkId, Math.abs(value));

  }

  @Override
  public void addLong(int i, long value) throws IOException {
    sink.addLong(sinkId, Math.abs(value));
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    sink.addFloat(sinkId, Math.abs(value));
  }

  @Override
  public void addMoney(int i, long value) throws IOException {
    // Money travels as a long, so its absolute value is taken on the raw long without using the
    // scale.
    sink.addMoney(sinkId, Math.abs(value));
  }

  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    sink.addDecimal(sinkId, value.abs());
  }
  
  /**
   * Every supported case builds the same object with the same arguments. The switch only filters
   * the type, and any unlisted FieldType raises UnsupportedOperationException.
   */
  public static AbsoluteValue valueOf(FieldType type, int scale) {
    switch (type) {
    case INTEGER:
      return new AbsoluteValue(type, scale);
    case LONG:
      return new AbsoluteValue(type, scale);
    case FLOAT:
      return new AbsoluteValue(type, scale);
    case DOUBLE:
      return new AbsoluteValue(type, scale);
    case MONEY:
      return new AbsoluteValue(type, scale);
    case DECIMAL:
      return new AbsoluteValue(type, scale);
    default:
      throw new UnsupportedOperationException("not supported for " + type + " type");
    }
  }
}
