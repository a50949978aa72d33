/*
 * Converts incoming values to the money representation produced by MoneyUtils.toMoney and forwards
 * them to the sink under sinkId. Numbers, strings and decimals each go through the matching
 * toMoney overload. Value types not overridden here, such as dates, use the inherited
 * UnaryFunction behaviour.
 */
package com.bradato.lucene.document.cast;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;

import java.io.IOException;
import java.math.BigDecimal;

public final class MoneyCast extends UnaryFunction {

  /**
   * The money encodings of 1 and 0 are computed once when the class loads, so addBoolean only
   * chooses between them.
   */
  private static final long TRUE_VALUE = MoneyUtils.toMoney(1);
  private static final long FALSE_VALUE = MoneyUtils.toMoney(0);

  @Override
  public FieldType getType() {
    return FieldType.MONEY;
  }

  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    if (value) {
      sink.addMoney(sinkId, TRUE_VALUE);
    } else {
      sink.addMoney(sinkId, FALSE_VALUE);
    }
  }

  @Override
  public void addLong(int i, long value) throws IOException {
    sink.addMoney(sinkId, MoneyUtils.toMoney(value));
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    // Unlike the numeric casts, no exception is caught here, so anything toMoney throws for
    // unparseable text reaches the caller.
    sink.addMoney(sinkId, MoneyUtils.toMoney(value));
  }

  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    sink.addMoney(sinkId, MoneyUtils.toMoney(value));
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
    sink.addMoney(sinkId, MoneyUtils.toMoney(value));
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    sink.addMoney(sinkId, MoneyUtils.toMoney(value));
  }

  @Override
  public void addDouble(int i, double value) throws IOException {
    sink.addMoney(sinkId, MoneyUtils.toMoney(value));
  }

}
