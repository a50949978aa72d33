/*
 * Converts incoming values to doubles and forwards them to the sink under sinkId. Strings that
 * fail to parse are dropped and booleans become 1 or 0. Dates are expressed as whole counts of the
 * configured resolution unit.
 */
package com.bradato.lucene.document.cast;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Returns the double value if the type is double, otherwise converts. 
 */
public final class DoubleCast extends UnaryFunction {

  /**
   * Milliseconds per resolution unit, used only to turn dates into counts of that unit.
   */
  private final long dateFactor;

  public DoubleCast(TimeResolution resolution) {
    this.dateFactor = resolution.toMillis(1);
  }
  
  @Override
  public FieldType getType() {
    return FieldType.DOUBLE;
  }
  
  @Override
  public void addDouble(int i, double value) throws IOException {
    sink.addDouble(sinkId, value);
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    try {
      // Text that Double.parseDouble rejects is skipped, so that value produces no output.
      sink.addDouble(sinkId, Double.parseDouble(value.toString()));
    } catch (NumberFormatException e) {
      // ignore
    }
  }
  
  @Override
  public void addDate(int i, long value) throws IOException {
    // The division is done on longs before widening, so the fraction is lost: 1500 ms at seconds
    // resolution yields 1.0, not 1.5.
    sink.addDouble(sinkId, value/dateFactor);
  }
  
  @Override
  public void addMoney(int i, long value) throws IOException {
    sink.addDouble(sinkId, MoneyUtils.toDouble(value));
  }
  
  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    // Values beyond double range become infinite, and extra digits are rounded to the nearest
    // double.
    sink.addDouble(sinkId, value.doubleValue());
  }
  
  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    sink.addDouble(sinkId, value ? 1 : 0);
  }
  
  @Override
  public void addInteger(int field, int value) throws IOException {
    sink.addDouble(sinkId, value);
  }

  @Override
  public void addLong(int field, long value) throws IOException {
    // Longs above 2^53 may not be exactly representable and are rounded by the widening
    // conversion.
    sink.addDouble(sinkId, value);
  }

  @Override
  public void addFloat(int field, float value) throws IOException {
    sink.addDouble(sinkId, value);
  }

}
