/*
 * Models the null constant as a typed, empty field buffer. It reports zero values, compares false
 * with everything, is logically false, and emits nothing when flushed. Its value readers throw
 * UnsupportedOperationException, so the defaulting readers in ConstantValue return their fallback
 * for it.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.TimeResolution;

import java.math.BigDecimal;

/**
 * Represents the null constant.
 */
public final class NullValue extends ConstantValue {

  private final FieldType type;
 
  /**
   * Without an explicit type the null is typed as INTEGER.
   */
  public NullValue() {
    this(FieldType.INTEGER);
  }
  
  public NullValue(FieldType type) {
    this.type = type;
  }
  
  @Override
  public FieldExpression toFieldExpression() {
    return new Constant();
  }
  
  @Override
  public boolean compare(int index, CompareOperator op, FieldBuffer other) {
    // The operator is never consulted, so every comparison is false, including one against another
    // null.
    return false;
  }
  
  @Override
  public int size() {
    // Zero rather than the base class's one, so code that iterates up to size() visits no value.
    return 0;
  }
  
  @Override
  public FieldType getType() {
    return type;
  }

  @Override
  public boolean isNull() {
    return true;
  }

  @Override
  public Object objectValue() {
    return null;
  }

  @Override
  public boolean logicalValue() {
    return false;
  }

  @Override
  public boolean booleanValue() {
    // Because logicalValue is overridden to false, truth tests don't reach this throw; only direct
    // boolean reads do.
    throw new UnsupportedOperationException("Cannot resolve null");
  }

  @Override
  public int intValue() {
    throw new UnsupportedOperationException("Cannot resolve null");
  }

  @Override
  public long longValue() {
    throw new UnsupportedOperationException("Cannot resolve null");
  }
  
  @Override
  public long moneyValue() {
    throw new UnsupportedOperationException("Cannot resolve null");
  }
  
  @Override
  public BigDecimal decimalValue() {
    throw new UnsupportedOperationException("Cannot resolve null");
  }
  
  @Override
  public float floatValue() {
    throw new UnsupportedOperationException("Cannot resolve null");
  }

  @Override
  public double doubleValue() {
    throw new UnsupportedOperationException("Cannot resolve null");
  }
  
  @Override
  public String stringValue() {
    throw new UnsupportedOperationException("Cannot resolve null");
  }
  
  @Override
  public void flush(FieldCollector sink, int sinkId) {}
  
  @Override
  public void flush(SearchField field) {}
  
  /**
   * Casting a null never fails: it stays null and only its type can change. Resolution and scale
   * are ignored.
   */
  @Override
  public ConstantValue cast(FieldType newType, TimeResolution resolution, int scale) {
    // keep null if the same type or new type
    return newType != type ? new NullValue(newType) : this;
  }
  
  @Override
  public String toString() {
    // Prints the type with a literal null, for example DATE(null), without calling the throwing
    // stringValue.
    return String.format("%s(null)", getType());
  }
  
}
