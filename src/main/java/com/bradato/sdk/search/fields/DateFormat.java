/*
 * Turns a date expression into STRING text using a pattern kept as a plain field. The pattern is
 * not checked and may be null; toString then writes NULL in its place, and equality and hashing go
 * through same and hash, which both accept null.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * Dates written as text by a {@link java.text.SimpleDateFormat} pattern, in the request's time
 * zone. Written DATEFORMAT(expr, 'pattern').
 */
public class DateFormat extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String format;

  public DateFormat(FieldExpression expression, String format) {
    super(expression);
    this.format = format;
  }

  public String getFormat() {
    return format;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "DATEFORMAT", expression);
    buffer.append(", ");
    appendString(buffer, format).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return same(format, ((DateFormat) other).format);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(format);
  }
}
