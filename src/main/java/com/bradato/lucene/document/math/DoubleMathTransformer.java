package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Applies a double-valued function to any numeric input, widening every input type to double
 * first, so the output type is always DOUBLE whatever the argument type was.
 */
final class DoubleMathTransformer extends UnaryFunction {

  private final DoubleMathFunction function;

  protected DoubleMathTransformer(DoubleMathFunction function) {
    this.function = function;
  }

  @Override
  public FieldType getType() {
    return FieldType.DOUBLE;
  }

  @Override
  public void addDouble(int index, double value) throws IOException {
    sink.addDouble(sinkId, function.apply(value));
  }

  @Override
  public void addInteger(int index, int value) throws IOException {
    sink.addDouble(sinkId, function.apply(value));
  }

  @Override
  public void addLong(int index, long value) throws IOException {
    sink.addDouble(sinkId, function.apply(value));
  }

  @Override
  public void addFloat(int index, float value) throws IOException {
    sink.addDouble(sinkId, function.apply(value));
  }

  @Override
  public void addMoney(int index, long value) throws IOException {
    // Money arrives as a long and is converted through MoneyUtils rather than cast, so the
    // function sees the monetary amount and not the raw stored long.
    sink.addDouble(sinkId, function.apply(MoneyUtils.toDouble(value)));
  }

  @Override
  public void addDecimal(int index, BigDecimal value) throws IOException {
    sink.addDouble(sinkId, function.apply(value.doubleValue()));
  }
}
