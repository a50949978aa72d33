package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Floor keeps the input type; integer and long values are already whole and pass through
 * unchanged.
 */
final class Floor extends UnaryFunction {

  private final FieldType type;

  private Floor(FieldType type) {
    this.type = type;
  }

  @Override
  public FieldType getType() {
    return type;
  }

  @Override
  public void addFloat(int index, float value) throws IOException {
    sink.addFloat(sinkId, (float) Math.floor(value));
  }

  @Override
  public void addDouble(int index, double value) throws IOException {
    sink.addDouble(sinkId, Math.floor(value));
  }

  @Override
  public void addInteger(int index, int value) throws IOException {
    sink.addInteger(sinkId, value);
  }

  @Override
  public void addLong(int index, long value) throws IOException {
    sink.addLong(sinkId, value);
  }

  @Override
  public void addMoney(int index, long value) throws IOException {
    // Money is floored through MoneyUtils because the stored long is not a plain whole amount that
    // could be returned as is.
    sink.addMoney(sinkId, MoneyUtils.floor(value));
  }

  @Override
  public void addDecimal(int index, BigDecimal value) throws IOException {
    // Scale 0 with ROUND_FLOOR rounds toward negative infinity, so -2.5 becomes -3 and 2.5 becomes
    // 2.
    sink.addDecimal(sinkId, value.setScale(0, BigDecimal.ROUND_FLOOR));
  }

  /**
   * Only numeric types are accepted; any other type fails at construction rather than when values
   * arrive.
   */
  public static Floor valueOf(FieldType type) {
    switch (type) {
      case INTEGER: return new Floor(type);
      case LONG: return new Floor(type);
      case FLOAT: return new Floor(type);
      case DOUBLE: return new Floor(type);
      case MONEY: return new Floor(type);
      case DECIMAL: return new Floor(type);
      default:
        throw new UnsupportedOperationException("not supported for " + type + " type");
    }
  }
}
