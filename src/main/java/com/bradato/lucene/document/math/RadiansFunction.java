package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.GeoUtils;
import com.bradato.lucene.util.MoneyUtils;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Converts degrees to radians; numeric inputs become DOUBLE, while points stay POINT with both
 * coordinates converted.
 */
final class RadiansFunction extends UnaryFunction {

  private final FieldType type;

  public RadiansFunction(FieldType type) {
    this.type = checkType(type);
  }

  @Override
  public FieldType getType() {
    return type;
  }

  @Override
  public void addPoint(int index, double x, double y) throws IOException {
    sink.addPoint(sinkId, GeoUtils.toRadians(x), GeoUtils.toRadians(y));
  }

  @Override
  public void addDouble(int index, double value) throws IOException {
    sink.addDouble(sinkId, GeoUtils.toRadians(value));
  }

  @Override
  public void addInteger(int index, int value) throws IOException {
    // Integer, long and float widen to double and share the double path, so the output is always a
    // double.
    addDouble(index, (double) value);
  }

  @Override
  public void addLong(int index, long value) throws IOException {
    addDouble(index, (double) value);
  }

  @Override
  public void addFloat(int index, float value) throws IOException {
    addDouble(index, (double) value);
  }

  @Override
  public void addMoney(int index, long value) throws IOException {
    // Money is converted through MoneyUtils so the angle is the monetary amount, not the raw
    // stored long.
    addDouble(sinkId, MoneyUtils.toDouble(value));
  }

  @Override
  public void addDecimal(int index, BigDecimal value) throws IOException {
    addDouble(sinkId, value.doubleValue());
  }

  /**
   * Maps an argument type to the output type and rejects non-numeric, non-point types at
   * construction.
   */
  private static FieldType checkType(FieldType type) {
    switch (type) {
      case INTEGER: return FieldType.DOUBLE;
      case LONG: return FieldType.DOUBLE;
      case FLOAT: return FieldType.DOUBLE;
      case DOUBLE: return FieldType.DOUBLE;
      case MONEY: return FieldType.DOUBLE;
      case DECIMAL: return FieldType.DOUBLE;
      case POINT: return FieldType.POINT;
      default:
        throw new UnsupportedOperationException("not supported for " + type + " type");
    }
  }
}
