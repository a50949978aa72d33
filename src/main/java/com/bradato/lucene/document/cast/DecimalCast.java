/*
 * Converts incoming values to BigDecimal and rounds each result to a fixed scale with half-up
 * rounding before passing it to the sink. Each typed adder builds a BigDecimal and delegates to
 * addDecimal, which is the only place the scale is applied.
 */
package com.bradato.lucene.document.cast;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Value cast to BigDecimal of the specified scale
 */
public final class DecimalCast extends UnaryFunction {

  private final int scale;
  
  /**
   * Constructor.
   */
  public DecimalCast(int scale) { 
    this.scale = scale;
  }

  @Override
  public FieldType getType() {
    return FieldType.DECIMAL;
  }

  @Override
  public int getScale() {
    return scale;
  }

  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    if (value) {
      // Booleans become 1 or 0 and then take the configured scale, e.g. 1.00 at scale 2.
      addDecimal(i, BigDecimal.ONE);
    } else {
      addDecimal(i, BigDecimal.ZERO);
    }
  }

  @Override
  public void addLong(int i, long value) throws IOException {
    addDecimal(i, BigDecimal.valueOf(value));
  }
  
  @Override
  public void addString(int i, CharSequence value) throws IOException {
    // Malformed text makes the BigDecimal constructor throw NumberFormatException, which is not
    // caught here and reaches the caller.
    addDecimal(i, new BigDecimal(value.toString()));
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
    addDecimal(i, BigDecimal.valueOf(value));
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    // The float is widened to double before valueOf, so 0.1f arrives as 0.10000000149011612 and
    // only the later rounding trims the extra digits.
    addDecimal(i, BigDecimal.valueOf(value));
  }

  @Override
  public void addDouble(int i, double value) throws IOException {
    addDecimal(i, BigDecimal.valueOf(value));
  }
  
  @Override
  public void addMoney(int i, long value) throws IOException {
    addDecimal(i, MoneyUtils.toBigDecimal(value));
  }
  
  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    // Half-up rounds ties away from zero: at scale 2, 2.345 becomes 2.35 and -2.345 becomes -2.35.
    // Whole numbers are padded, so 7 becomes 7.00.
    sink.addDecimal(sinkId, value.setScale(scale, BigDecimal.ROUND_HALF_UP));
  }

}
