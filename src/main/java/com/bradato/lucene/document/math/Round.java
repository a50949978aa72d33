package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Round keeps the input type; integer and long values are already whole and pass through
 * unchanged.
 */
final class Round extends UnaryFunction {

  private final FieldType type;

  private Round(FieldType type) {
    this.type = type;
  }

  @Override
  public FieldType getType() {
    return type;
  }

  @Override
  public void addDouble(int index, double value) throws IOException {
    // Math.round rounds halves toward positive infinity, so -2.5 becomes -2 and 2.5 becomes 3.
    sink.addDouble(sinkId, Math.round(value));
  }

  @Override
  public void addFloat(int index, float value) throws IOException {
    sink.addFloat(sinkId, Math.round(value));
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
    sink.addMoney(sinkId, MoneyUtils.round(value));
  }

  @Override
  public void addDecimal(int index, BigDecimal value) throws IOException {
    // ROUND_HALF_UP rounds halves away from zero, so -2.5 becomes -3, unlike the double and float
    // paths.
    sink.addDecimal(sinkId, value.setScale(0, BigDecimal.ROUND_HALF_UP));
  }

  /**
   * Only numeric types are accepted; any other type fails at construction.
   */
  public static Round valueOf(FieldType type) {
    switch (type) {
      case INTEGER: return new Round(type);
      case LONG: return new Round(type);
      case FLOAT: return new Round(type);
      case DOUBLE: return new Round(type);
      case MONEY: return new Round(type);
      case DECIMAL: return new Round(type);
      default:
        throw new UnsupportedOperationException("not supported for " + type + " type");
    }
  }
}
