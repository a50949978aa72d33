/*
 * Converts incoming values to longs for the sink, truncating fractions toward zero. Strings go
 * through the lenient parseLong and are dropped when it fails. Dates become whole counts of the
 * configured resolution unit, and booleans become 1 or 0.
 */
package com.bradato.lucene.document.cast;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Returns the long value if the type is long, otherwise converts. 
 */
public final class LongCast extends UnaryFunction {

  /**
   * Milliseconds per resolution unit, used only for dates.
   */
  private final long dateFactor;

  public LongCast(TimeResolution resolution) {
    this.dateFactor = resolution.toMillis(1);
  }
  
  @Override
  public FieldType getType() {
    return FieldType.LONG;
  }
  
  @Override
  public void addLong(int i, long value) throws IOException {
    sink.addLong(sinkId, value);
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    try {
      // A NumberFormatException from either parse attempt drops the value, so nothing is emitted.
      sink.addLong(sinkId, parseLong(value.toString()));
    } catch (NumberFormatException e) {
      // ignore
    }
  }

  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    sink.addLong(sinkId, value ? 1 : 0);
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
    sink.addLong(sinkId, (long) value);
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    sink.addLong(sinkId, (long) value);
  }

  @Override
  public void addDouble(int i, double value) throws IOException {
    // Truncates toward zero. NaN gives 0, and values beyond long range clamp to Long.MIN_VALUE or
    // Long.MAX_VALUE.
    sink.addLong(sinkId, (long) value);
  }

  @Override
  public void addDate(int i, long value) throws IOException {
    // Only whole units are kept: 59999 ms at minutes resolution gives 0.
    sink.addLong(sinkId, value/dateFactor);
  }
  
  @Override
  public void addMoney(int i, long value) throws IOException {
    sink.addLong(sinkId, MoneyUtils.toLong(value));
  }
  
  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    // Any fraction is discarded, and a value outside long range keeps only its low 64 bits.
    sink.addLong(sinkId, value.longValue());
  }
  
  /**
   * Exact long syntax is tried first. Other numeric text such as "-2.5" or "4e2" is parsed as a
   * double and truncated, giving -2 and 400. A failure in the fallback parse throws
   * NumberFormatException to the caller.
   */
  public static long parseLong(String value) throws NumberFormatException {
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      return (long)Double.parseDouble(value);
    }
  }
  
}
