/*
 * Compares each value of one child argument against a constant and emits a boolean. The constant
 * is converted once, in the constructor, into one field per value type, and each add method
 * compares against the field for its own type. Results are ORed across values, so flush writes
 * true if any value matched, false if values arrived but none matched, and nothing if no value
 * arrived.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.UnarySinkArgument;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

final class CompareConstant extends UnarySinkArgument {
  private final CompareOperator op;
  private final long longValue;
  private final double doubleValue;
  private final String stringValue;
  private final Point pointValue;
  private final Shape shapeValue;
  private final long dateValue;
  /**
   * Divisor taken from resolution.toMillis(1L); incoming dates are divided by it so that they
   * compare at the resolution's granularity.
   */
  private final long dateResolution;
  private final long moneyValue;
  private final BigDecimal decimalValue;
  private final BytesRef binaryValue;

  /**
   * Running OR of all comparisons since the last flush.
   */
  private boolean result = false;
  /**
   * Distinguishes "no values" (emit nothing) from "values but no match" (emit false).
   */
  private boolean hasResult = false;

  public CompareConstant(CompareOperator op, ConstantValue a, FieldArgument b, TimeResolution resolution) {
    super(b);
    this.op = op;
    this.dateResolution = resolution.toMillis(1L);
    this.stringValue = a.stringValue();
    this.longValue = a.longValue(0L);
    this.doubleValue = a.doubleValue(0.0);
    this.shapeValue = a.shapeValue(null);
    this.pointValue = a.pointValue(null);
    this.moneyValue = a.moneyValue(0L);
    // The decimal and binary forms are extracted only when the argument has that type; otherwise
    // placeholders are used.
    this.decimalValue = (b.getType() == FieldType.DECIMAL) ? a.decimalValue() : BigDecimal.ZERO;
    this.binaryValue = (b.getType() == FieldType.BINARY) ? a.binaryValue() : null;
    // For date arguments the constant is truncated the same way as incoming dates. For example,
    // with a divisor of 1000 an incoming 12,345 becomes 12 and is compared with the constant
    // divided by 1000.
    if (b.getType() == FieldType.DATE) {
      this.dateValue = a.dateValue(resolution) / dateResolution;
    } else {
      this.dateValue = longValue;
    }
  }

  @Override
  public FieldType getType() {
    return FieldType.BOOLEAN;
  }

  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    // A boolean is compared numerically as 1 or 0 against the constant's long form; because of the
    // short-circuit OR, op is not called once result is already true. The constant is always
    // passed as the left operand.
    result = result || op.compare(longValue, (value ? 1L : 0L));
    hasResult = true;
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
    result = result || op.compare(longValue, value);
    hasResult = true;
  }

  @Override
  public void addLong(int i, long value) throws IOException {
    result = result || op.compare(longValue, value);
    hasResult = true;
  }

  @Override
  public void addMoney(int i, long value) throws IOException {
    result = result || op.compare(moneyValue, value);
    hasResult = true;
  }

  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    result = result || op.compareObject(decimalValue, value);
    hasResult = true;
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    result = result || op.compare(doubleValue, value);
    hasResult = true;
  }

  @Override
  public void addDouble(int i, double value) throws IOException {
    result = result || op.compare(doubleValue, value);
    hasResult = true;
  }

  @Override
  public void addDate(int i, long value) throws IOException {
    result = result || op.compare(dateValue, value / dateResolution);
    hasResult = true;
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    result = result || op.compareString(stringValue, value);
    hasResult = true;
  }

  @Override
  public void addPoint(int i, double x, double y) throws IOException {
    result = result || op.comparePoint(pointValue.getX(), pointValue.getY(), x, y);
    hasResult = true;
  }

  @Override
  public void addShape(int i, Shape value) throws IOException {
    result = result || op.compareObject(shapeValue, value);
    hasResult = true;
  }

  @Override
  public void addBinary(int i, BytesRef value) throws IOException {
    result = result || op.compareObject(binaryValue, value);
    hasResult = true;
  }

  @Override
  public void flush() throws IOException {
    if (hasResult) {
      sink.addBoolean(sinkId, result);
    }
    result = false;
    hasResult = false;
  }
  
  @Override
  protected void saveFunctionState(DataOutput output) throws IOException {
    BooleanField.writeBoolean(output, hasResult);
    if (hasResult) {
      BooleanField.writeBoolean(output, result);
    }
  }
  
  @Override
  protected void addFunctionState(DataInput input) throws IOException {
    if (BooleanField.readBoolean(input)) {
      // Restored state is ORed into the current result rather than replacing it, so a match
      // already recorded is kept.
      result = BooleanField.readBoolean(input) || result;
      hasResult = true;
    }
  }
  
  @Override
  protected void resetState() {
    result = false;
    hasResult = false;
  }

}
