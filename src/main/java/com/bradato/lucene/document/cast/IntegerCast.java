/*
 * Converts incoming values to ints for the sink, truncating fractions and narrowing wider numbers.
 * Strings are parsed leniently through parseInt and dropped when that fails. Dates become whole
 * counts of the configured resolution unit.
 */
package com.bradato.lucene.document.cast;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

public final class IntegerCast extends UnaryFunction {

  private final long dateFactor;
  
  public IntegerCast(TimeResolution resolution) {
    this.dateFactor = resolution.toMillis(1);
  }
  
  @Override
  public FieldType getType() {
    return FieldType.INTEGER;
  }
  
  @Override
  public void addInteger(int field, int value) throws IOException {
    sink.addInteger(sinkId, value);
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    try {
      sink.addInteger(sinkId, parseInt(value.toString()));
    } catch (NumberFormatException e) {
      // ignore
    }
  }
  
  @Override
  public void addDate(int i, long value) throws IOException {
    // Division comes first, then narrowing: 90000 ms at seconds resolution gives 90, and a
    // quotient beyond int range wraps when cast.
    sink.addInteger(sinkId, (int)(value/dateFactor));
  }

  @Override
  public void addMoney(int i, long value) throws IOException {
    sink.addInteger(sinkId, MoneyUtils.toInteger(value));
  }
  
  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    sink.addInteger(sinkId, value.intValue());
  }
  
  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    sink.addInteger(sinkId, value ? 1 : 0);
  }

  @Override
  public void addLong(int field, long value) throws IOException {
    // Narrowing keeps the low 32 bits, so 4294967297L becomes 1.
    sink.addInteger(sinkId, (int) value);
  }

  @Override
  public void addFloat(int field, float value) throws IOException {
    sink.addInteger(sinkId, (int) value);
  }

  @Override
  public void addDouble(int field, double value) throws IOException {
    // Fractions truncate toward zero, so -2.7 becomes -2. NaN gives 0, and out-of-range values
    // clamp to the int limits.
    sink.addInteger(sinkId, (int) value);
  }
  
  /**
   * Tries a plain integer parse first and falls back to a double parse truncated toward zero: "12"
   * gives 12, "12.7" gives 12, "1e3" gives 1000 and "3000000000" clamps to 2147483647. Text that
   * neither parser accepts throws NumberFormatException from the fallback.
   */
  public static int parseInt(String value) throws NumberFormatException {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return (int)Double.parseDouble(value);
    }
  }

}
