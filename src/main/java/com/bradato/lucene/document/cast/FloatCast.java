/*
 * Converts incoming values to floats for the sink. A static helper inserts the conversion only
 * when an argument is not already a float. Unparseable strings are dropped, booleans map to 1 or
 * 0, and dates become whole counts of the argument's resolution unit.
 */
package com.bradato.lucene.document.cast;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

public final class FloatCast extends UnaryFunction {

  /**
   * An argument that already produces floats is returned unchanged. Otherwise a FloatCast built
   * with the argument's own date resolution is applied, so date values are divided by that
   * resolution's milliseconds.
   */
  public static FieldArgument toFloat(FieldArgument arg) {
    return (arg.getType() != FieldType.FLOAT) ? new FloatCast(arg.getDateResolution()).apply(arg) : arg;
  }
  
  private final long dateFactor;

  public FloatCast(TimeResolution resolution) {
    this.dateFactor = resolution.toMillis(1);
  }
  
  @Override
  public FieldType getType() {
    return FieldType.FLOAT;
  }

  @Override
  public void addFloat(int field, float value) throws IOException {
    sink.addFloat(sinkId, value);
  }
  
  @Override
  public void addString(int i, CharSequence value) throws IOException {
    try {
      // Text that Float.parseFloat rejects is skipped without emitting a value.
      sink.addFloat(sinkId, Float.parseFloat(value.toString()));
    } catch (NumberFormatException e) {
      // ignore
    }
  }
  
  @Override
  public void addDate(int i, long value) throws IOException {
    // Long division happens before the float conversion, so 2500 ms at seconds resolution gives
    // 2.0.
    sink.addFloat(sinkId, value/dateFactor);
  }

  @Override
  public void addMoney(int i, long value) throws IOException {
    sink.addFloat(sinkId, MoneyUtils.toFloat(value));
  }
  
  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    sink.addFloat(sinkId, value.floatValue());
  }

  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    sink.addFloat(sinkId, value ? 1 : 0);
  }

  @Override
  public void addInteger(int field, int value) throws IOException {
    sink.addFloat(sinkId, value);
  }

  @Override
  public void addLong(int field, long value) throws IOException {
    // A float holds a 24-bit mantissa, so large longs and ints are rounded, e.g. 16777217 becomes
    // 16777216.
    sink.addFloat(sinkId, value);
  }

  @Override
  public void addDouble(int field, double value) throws IOException {
    // Narrowing rounds to the nearest float, and doubles outside float range become infinity.
    sink.addFloat(sinkId, (float) value);
  }
  
}
