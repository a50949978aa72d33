/*
 * Wraps a single string constant as a one-value field buffer and converts it on demand to the
 * other field types. The numeric, boolean and date readers parse the text, and a failed parse
 * surfaces as NumberFormatException. ConstantValue.cast catches that as an
 * IllegalArgumentException and turns it into a typed null. Flushing writes the raw text to either
 * a FieldCollector or a SearchField.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.cast.IntegerCast;
import com.bradato.lucene.document.cast.LongCast;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.DateUtils;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

public final class ConstantString extends ConstantValue {

  private final String value;
  
  public ConstantString(String value) {
    this.value = value;   
  }
  
  @Override
  public FieldExpression toFieldExpression() {
    return new Constant(value);
  }
  
  @Override
  public boolean compare(int index, CompareOperator op, FieldBuffer other) {
    return op.compareString(value, other);
  }
  
  @Override
  public FieldType getType() {
    return FieldType.STRING;
  }
  
  @Override
  public String objectValue() {
    return value;
  }

  @Override
  public boolean logicalValue() {
    // Truth depends only on presence: the text "false" is still logically true here, and only
    // booleanValue reads the content.
    return value != null;
  }

  @Override
  public boolean booleanValue() {
    Boolean b = ObjectUtils.parseBoolean(value);
    // A null from parseBoolean means the text is not a boolean; throwing NumberFormatException
    // lets cast() map this to a null BOOLEAN instead of failing.
    if (b != null) return b;
    throw new NumberFormatException();
  }

  @Override
  public int intValue() {
    return IntegerCast.parseInt(value);
  }

  @Override
  public long longValue() {
    return LongCast.parseLong(value);
  }
  
  @Override
  public long moneyValue() {
    return MoneyUtils.toMoney(value);
  }
  
  @Override
  public BigDecimal decimalValue() {
    return new BigDecimal(value);
  }
  
  @Override
  public float floatValue() {
    return Float.parseFloat(value);
  }

  @Override
  public double doubleValue() {
    return Double.parseDouble(value);
  }

  @Override
  public long dateValue(TimeResolution resolution) {
    try {
      // The requested resolution is not used here. The text is parsed to UTC milliseconds, and any
      // runtime failure is rethrown as NumberFormatException, so cast() yields a null DATE.
      return BradatoDateFormat.parseMillis(value, DateUtils.UTC);
    }
    catch (RuntimeException e) {
      throw new NumberFormatException();
    }
  }
  
  @Override
  public String stringValue() {
    return value;
  }
  
  @Override
  public BytesRef binaryValue() {
    return new BytesRef(value);
  }

  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    sink.addString(sinkId, value);
  }

  @Override
  public void flush(SearchField field) {
    field.addValue(value);
  }
  
}
