package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Handles a binary operation where the constant value is in the first operand position, and the field value
 * is in the second operand position.
 */
final class FastMathFunction extends UnaryFunction {

  private final BinaryMathOperator op;
  private final FieldType type;
  private final int scale;
  private final int intValue;
  private final long longValue;
  private final float floatValue;
  private final double doubleValue;
  private final BigDecimal decimalValue;

  /**
   * The result scale comes from the operator combining the constant's scale with the field's
   * scale, so it is fixed once here for every value that passes through.
   */
  public FastMathFunction(BinaryMathOperator op, ConstantValue x, FieldType type, int scale) {
    this.op = op;
    this.type = type;
    // Each typed copy of the constant is taken up front so the per-value add methods do no
    // conversion; only the copy matching the incoming value type is used.
    this.scale = op.scale(x.getScale(), scale);
    this.intValue = x.intValue();
    this.longValue = x.longValue();
    this.floatValue = x.floatValue();
    this.doubleValue = x.doubleValue();
    this.decimalValue = x.decimalValue();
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
  public void addInteger(int index, int value) throws IOException {
    sink.addInteger(sinkId, op.intValue(intValue, value));
  }

  @Override
  public void addLong(int index, long value) throws IOException {
    sink.addLong(sinkId, op.longValue(longValue, value));
  }

  @Override
  public void addFloat(int index, float value) throws IOException {
    sink.addFloat(sinkId, op.floatValue(floatValue, value));
  }

  @Override
  public void addDouble(int index, double value) throws IOException {
    sink.addDouble(sinkId, op.doubleValue(doubleValue, value));
  }

  @Override
  public void addDecimal(int index, BigDecimal value) throws IOException {
    sink.addDecimal(sinkId, decimalValue(decimalValue, value));
  }

  /**
   * Any ArithmeticException from the decimal operation, for example a zero divisor, yields zero
   * for that value instead of failing the whole document.
   */
  private BigDecimal decimalValue(BigDecimal constant, BigDecimal value) {
    try {
      return op.decimalValue(constant, value, scale);
    } catch (ArithmeticException e) {
      return BigDecimal.ZERO;
    }
  }
}
