package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.constant.ConstantDouble;
import com.bradato.lucene.document.constant.ConstantFloat;
import com.bradato.lucene.document.constant.ConstantInteger;
import com.bradato.lucene.document.constant.ConstantLong;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Emits -1, 0 or 1 as an INTEGER for every numeric input type.
 */
final class Sign extends UnaryFunction {

  @Override
  public FieldType getType() {
    return FieldType.INTEGER;
  }


  @Override
  public void addDouble(int index, double value) throws IOException {
    sink.addInteger(sinkId, ConstantDouble.sign(value));
  }

  @Override
  public void addInteger(int index, int value) throws IOException {
    sink.addInteger(sinkId, ConstantInteger.sign(value));
  }

  @Override
  public void addLong(int index, long value) throws IOException {
    sink.addInteger(sinkId, ConstantLong.sign(value));
  }

  @Override
  public void addFloat(int index, float value) throws IOException {
    sink.addInteger(sinkId, ConstantFloat.sign(value));
  }

  @Override
  public void addMoney(int index, long value) throws IOException {
    // Money is stored as a long, so its sign equals the sign of the stored value and no conversion
    // is needed.
    sink.addInteger(sinkId, ConstantLong.sign(value));
  }

  @Override
  public void addDecimal(int index, BigDecimal value) throws IOException {
    // signum ignores scale, so 0.00 gives 0 just as 0 does.
    sink.addInteger(sinkId, value.signum());
  }

  /**
   * One stateless instance serves every numeric type; other types are rejected at construction.
   */
  public static Sign valueOf(FieldType type) {
    switch (type) {
      case INTEGER: return new Sign();
      case LONG: return new Sign();
      case FLOAT: return new Sign();
      case DOUBLE: return new Sign();
      case MONEY: return new Sign();
      case DECIMAL: return new Sign();
      default:
        throw new UnsupportedOperationException("not supported for " + type + " type");
    }
  }
}
