/*
 * Base for constant field values, where each constant acts as a FieldBuffer holding exactly one
 * value. Every index-based getter ignores its index and delegates to the matching typed reader.
 * Subclasses supply the typed readers, and the binary, date, point and shape readers throw
 * UnsupportedOperationException unless overridden. The defaulting overloads swallow any
 * RuntimeException and return the caller's fallback. cast() builds a new constant of the requested
 * type from those readers, and the stream-state hooks do nothing because a constant carries no
 * per-document state.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

public abstract class ConstantValue extends FieldBuffer {

  public abstract FieldExpression toFieldExpression();
  
  @Override
  public final FieldExpression toFieldExpression(int index) {
    return toFieldExpression();
  }
  
  /**
   * Returns true if this represents the Null constant.
   */
  public boolean isNull() {
    return false;
  }
  
  @Override
  public int size() {
    // A constant reports one value; NullValue overrides this with zero.
    return 1;
  }
  
  public abstract Object objectValue();
  
  public abstract boolean booleanValue();  
  public abstract long moneyValue();
  public abstract BigDecimal decimalValue();

  @Override
  public boolean logicalValue() {
    // Default truthiness is the parsed boolean, so a type whose booleanValue throws also throws
    // here unless it overrides logicalValue.
    return booleanValue();
  }
  
  @Override
  public final boolean logicalValue(int index) {
    return logicalValue();
  }
  
  public abstract int intValue();
  
  public abstract long longValue();
  
  /**
   * Any RuntimeException, not only NumberFormatException, yields the default; for example, calling
   * this on a NullValue with -1 returns -1.
   */
  public final long longValue(long defaultValue) {
    try {
      return longValue();
    }
    catch (RuntimeException e) {
      return defaultValue;
    }
  }
  
  public abstract float floatValue();
  
  public abstract double doubleValue();
  
  public final double doubleValue(double defaultValue) {
    try {
      return doubleValue();
    }
    catch (RuntimeException e) {
      return defaultValue;
    }
  }
  
  public final long moneyValue(long defaultValue) {
    try {
      return moneyValue();
    }
    catch (RuntimeException e) {
      return defaultValue;
    }
  }
  
  public BytesRef binaryValue() {
    throw new UnsupportedOperationException("Cannot cast " + getType() + " to Binary");
  }
  
  public long dateValue(TimeResolution resolution) {
    throw new UnsupportedOperationException("Cannot cast " + getType() + " to Date");
  }
  
  public abstract String stringValue();
  
  public Point pointValue() {
    throw new UnsupportedOperationException("Cannot cast " + getType() + " to Point");
  }
  
  public final Point pointValue(Point defaultValue) {
    try {
      return pointValue();
    }
    catch (RuntimeException e) {
      return defaultValue;
    }
  }
  
  public Shape shapeValue() {
    throw new UnsupportedOperationException("Cannot cast " + getType() + " to Shape");
  }
  
  public final Shape shapeValue(Shape defaultValue) {
    try {
      return shapeValue();
    }
    catch (RuntimeException e) {
      return defaultValue;
    }
  }
  
  @Override
  public final boolean getBoolean(int index) {
    return booleanValue();
  }
  
  @Override
  public int getInteger(int index) {
    return intValue();
  }
  
  @Override
  public long getLong(int index) {
    return longValue();
  }
  
  @Override
  public float getFloat(int index) {
    return floatValue();
  }
  
  @Override
  public double getDouble(int index) {
    return doubleValue();
  }
  
  @Override
  public long getMoney(int index) {
    return moneyValue();
  }
  
  @Override
  public BigDecimal getDecimal(int index) {
    return decimalValue();
  }
  
  @Override
  public long getDate(int index) {
    // Date getters read at millisecond resolution, whatever resolution the caller's buffer uses.
    return dateValue(TimeResolution.MILLISECONDS);
  }
  
  @Override
  public String getString(int index) {
    return stringValue();
  }
  
  @Override
  public BytesRef getBytes(int index) {
    return binaryValue();
  }
  
  @Override
  public final double getPointX(int index) {
    return pointValue().getX();
  }
  
  @Override
  public final double getPointY(int index) {
    return pointValue().getY();
  }
  
  @Override
  public Shape getShape(int index) {
    // Unlike getBoolean and the point getters, this does not delegate to shapeValue; a subclass
    // must override it to expose a shape by index.
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void flush(DataOutput output) throws IOException {}
  
  @Override
  public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {}
  
  @Override
  public void reset() {}
  
  public ConstantValue cast(FieldType newType, TimeResolution newResolution, int newScale) {
    
    // When isSameType reports a match the instance itself is returned, so callers can't assume
    // cast gives a new object.
    if (isSameType(newType, newResolution, newScale)) return this;
    
    // must catch illegal argument exceptions 
    
    try {
      
      // Each case reads the value through the target type's reader. For example,
      // ConstantString("1.5") cast to DOUBLE becomes ConstantDouble(1.5), while
      // ConstantString("abc") throws NumberFormatException in Double.parseDouble and ends up as
      // NullValue(DOUBLE).
      switch (newType) {
        case STRING:
          return new ConstantString(stringValue());
        case INTEGER:
          return new ConstantInteger(intValue());
        case LONG:
          return new ConstantLong(longValue());
        case FLOAT:
          return new ConstantFloat(floatValue());
        case DOUBLE:
          return new ConstantDouble(doubleValue());
        case BOOLEAN:
          return new ConstantBoolean(booleanValue());
        case DATE:
          return new ConstantDate(dateValue(newResolution), newResolution);
        case MONEY:
          return new ConstantMoney(moneyValue());
        case DECIMAL:
          return new ConstantDecimal(decimalValue(), newScale);
        case POINT:
          return new ConstantPoint(pointValue());
        case BINARY:
          return new ConstantBytes(binaryValue());
      }
      
      // Reached for a FieldType without a case above; this exception is not caught below and
      // propagates.
      throw new UnsupportedOperationException();
    }
    catch (IllegalArgumentException e) {
      // Only IllegalArgumentException and its subclasses, such as NumberFormatException, become a
      // typed null. UnsupportedOperationException from the default readers propagates to the
      // caller, for example when casting a string to POINT.
      return new NullValue(newType);
    }

  }
  
  @Override
  public String toString() {
    // Relies on stringValue, which is why NullValue overrides toString: its stringValue throws.
    return String.format("%s(%s)", getType(), stringValue());
  }
  
}
