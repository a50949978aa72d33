/*
 * Holds one fixed literal value and writes it back in the parser's literal syntax. Each public
 * constructor boxes or copies its argument and passes it to the private Object constructor, so the
 * field holds only one of the listed kinds or null. getType and toString branch on the class of
 * that value, and parametersEqual and hashCode compare byte arrays by content and everything else
 * by equals.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.parser.StringParser;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A fixed value: a string, number, boolean, date, decimal, point or bytes, or null. It is written
 * as a literal: 'text', 12, 12L, 1.5F, 1.5, 1.50BD, TRUE, 2015-06-01T00:00:00.000Z, POINT(x y),
 * BINARY('0a1b') or NULL.
 */
public class Constant extends LeafFieldExpression {

  private static final long serialVersionUID = 1L;

  private final Object value;

  /** The null value. */
  public Constant() {
    // The Object cast selects the private constructor; a bare null would be ambiguous among the
    // typed overloads.
    this((Object) null);
  }

  public Constant(String value) {
    this((Object) value);
  }

  public Constant(int value) {
    this((Object) Integer.valueOf(value));
  }

  public Constant(long value) {
    this((Object) Long.valueOf(value));
  }

  public Constant(float value) {
    this((Object) Float.valueOf(value));
  }

  public Constant(double value) {
    this((Object) Double.valueOf(value));
  }

  public Constant(boolean value) {
    this((Object) Boolean.valueOf(value));
  }

  public Constant(Date value) {
    // Copied so that later changes to the caller's Date cannot alter this constant.
    this((Object) (value != null ? new Date(value.getTime()) : null));
  }

  public Constant(BigDecimal value) {
    this((Object) value);
  }

  public Constant(Point value) {
    this((Object) value);
  }

  public Constant(byte[] value) {
    // Cloned for the same reason; a null array stays null, so isNull is true and the constant is
    // written as NULL.
    this((Object) (value != null ? value.clone() : null));
  }

  private Constant(Object value) {
    super(null);
    this.value = value;
  }

  /**
   * The value: a String, Integer, Long, Float, Double, Boolean, Date, BigDecimal, Point, byte[] or
   * null.
   */
  public Object getValue() {
    // Dates are handed out as copies, so callers cannot change the stored one.
    return value instanceof Date ? new Date(((Date) value).getTime()) : value;
  }

  public boolean isNull() {
    return value == null;
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  /**
   * The type of the value; null counts as INTEGER and bytes as STRING.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    if (value instanceof String || value instanceof byte[]) {
      return SchemaField.Type.STRING;
    } else if (value instanceof Long) {
      return SchemaField.Type.LONG;
    } else if (value instanceof Float) {
      return SchemaField.Type.FLOAT;
    } else if (value instanceof Double) {
      return SchemaField.Type.DOUBLE;
    } else if (value instanceof Boolean) {
      return SchemaField.Type.BOOLEAN;
    } else if (value instanceof Date) {
      return SchemaField.Type.DATE;
    } else if (value instanceof BigDecimal) {
      return SchemaField.Type.DECIMAL;
    } else if (value instanceof Point) {
      return SchemaField.Type.POINT;
    }
    // Reached for Integer and for null, so a NULL constant reports INTEGER.
    return SchemaField.Type.INTEGER;
  }

  /**
   * Writes a date as the parser reads it: in UTC, to the millisecond.
   */
  static String formatDate(Date date) {
    // A new format is made on each call because SimpleDateFormat keeps mutable state; Locale.ROOT
    // keeps the output independent of the default locale.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    if (value == null) {
      buffer.append("NULL");
    } else if (value instanceof String) {
      StringParser.appendString(buffer, (String) value);
    } else if (value instanceof Long) {
      // A Long gets an L suffix, so 12 is written 12L and reads back as LONG rather than INTEGER.
      buffer.append(value).append('L');
    } else if (value instanceof Float) {
      Float f = (Float) value;
      if (f.isNaN() || f.isInfinite()) {
        // NaN and infinite values are written as a cast of their text, such as CAST(NaN; FLOAT),
        // instead of with the F suffix; finite values come out like 1.5F.
        buffer.append("CAST(").append(f).append("; FLOAT)");
      } else {
        buffer.append(f).append('F');
      }
    } else if (value instanceof BigDecimal) {
      // BigDecimal.toString keeps the scale, so 1.50 is written 1.50BD and stays distinct from
      // 1.5BD, which its equals also treats as different.
      buffer.append(((BigDecimal) value).toString()).append("BD");
    } else if (value instanceof Boolean) {
      buffer.append(((Boolean) value).booleanValue() ? "TRUE" : "FALSE");
    } else if (value instanceof Date) {
      buffer.append(formatDate((Date) value));
    } else if (value instanceof byte[]) {
      buffer.append("BINARY(");
      StringBuilder hex = new StringBuilder();
      for (byte b : (byte[]) value) {
        // Each byte gives two lowercase hex digits, high nibble first; the 0xf masks drop sign
        // extension, so byte -1 becomes ff and 0x1b becomes 1b.
        hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      StringParser.appendString(buffer, hex.toString()).append(')');
    } else {
      // Integer, Double and Point write themselves as the parser reads them
      buffer.append(value);
    }
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    Object o = ((Constant) other).value;
    // Arrays need a content comparison because their equals is identity; hashCode below also
    // hashes them by content to match.
    if (value instanceof byte[] && o instanceof byte[]) {
      return Arrays.equals((byte[]) value, (byte[]) o);
    }
    return same(value, o);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + (value instanceof byte[] ? Arrays.hashCode((byte[]) value) : hash(value));
  }
}
