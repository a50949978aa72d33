/*
 * Turns each supported value type into text and forwards it to the sink's string input under
 * sinkId. The typed adders for numbers, booleans, dates, points, shapes, money and decimals are
 * final and route through addString(int, CharSequence), as does addBinary unless overridden. A
 * subclass that overrides that one method therefore sees every converted value. BytesRef strings
 * and fragments bypass it and go straight to the sink.
 */
package com.bradato.lucene.document.cast;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.cache.BinaryField;
import com.bradato.lucene.document.highlight.Fragment;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;
import com.bradato.util.DateUtils;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.lucene.util.BytesRef;

public class StringCast extends UnaryFunction {
  
  /**
   * Formats in UTC to whole seconds with no zone suffix, so milliseconds are dropped: 0 becomes
   * 1970-01-01T00:00:00 and 1500 becomes 1970-01-01T00:00:01.
   */
  private static FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", DateUtils.UTC);

  /**
   * With %s, String.format produces the same text as toString on the boxed value, e.g. 1.5 and
   * 1.0E10.
   */
  private String doubleFormat = "%s";
  
  @Override
  public FieldType getType() {
    return FieldType.STRING;
  }
  
  /**
   * Adds the integer value as a string.
   */
  @Override
  public final void addInteger(int i, int value) throws IOException {
    addString(i, Integer.toString(value));
  }

  /**
   * Adds the long value as a string.
   */
  @Override
  public final void addLong(int i, long value) throws IOException {
    addString(i, Long.toString(value));
  }

  @Override
  public final void addFloat(int i, float value) throws IOException {
    addString(i, String.format(doubleFormat, Float.valueOf(value)));
  }

  @Override
  public final void addDouble(int i, double value) throws IOException {
    addString(i, String.format(doubleFormat, Double.valueOf(value)));
  }

  @Override
  public final void addBoolean(int i, boolean value) throws IOException {
    addString(i, Boolean.toString(value));
  }
  
  @Override
  public final void addDate(int i, long value) throws IOException {
    addString(i, DATE_FORMAT.format(value));
  }
  
  @Override
  public final void addPoint(int i, double x, double y) throws IOException {
    addString(i, Point.toString(x, y));
  }
  
  @Override
  public final void addShape(int i, Shape shape) throws IOException {
    // The shape's own toString decides the text, so its format follows the Shape implementation
    // passed in.
    addString(i, shape.toString());
  }
  
  @Override
  public final void addMoney(int i, long value) throws IOException {
    addString(i, MoneyUtils.toString(value));
  }
  
  @Override
  public final void addDecimal(int i, BigDecimal value) throws IOException {
    addString(i, value.toString());
  }
  
  @Override
  public void addBinary(int i, BytesRef data) throws IOException {
    addString(i, BinaryField.toString(data));
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    sink.addString(sinkId, value);
  }
  
  @Override
  public void addString(int field, BytesRef value) throws IOException {
    // Raw byte strings are forwarded as they are, without being decoded to a CharSequence.
    sink.addString(sinkId, value);
  }
  
  @Override
  public void addFragment(int field, Fragment value) throws IOException {
    // Highlight fragments also pass through unchanged rather than being flattened to text.
    sink.addFragment(sinkId, value);
  }

  @Override
  public String toString() {
    return "StringCast()";
  }
  
}
