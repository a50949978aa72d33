/*
 * Takes one part of a date per document and reports it as INTEGER. The single argument is the
 * inherited expression, and the calendar unit is a required extra parameter. toString writes
 * DATEEXTRACT(expr; UNIT) through openCall plus the appended unit, and parametersEqual and
 * hashCode include the unit.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.CalendarField;

/**
 * A part of each date, such as its year or month, in the request's time zone. Written
 * DATEEXTRACT(expr; FIELD).
 */
public class DateExtract extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private final CalendarField calendarField;

  public DateExtract(FieldExpression expression, CalendarField calendarField) {
    super(expression);
    // A null unit fails here, since toString and hashCode dereference it.
    if (calendarField == null) {
      throw new IllegalArgumentException("DATEEXTRACT needs a calendar field");
    }
    this.calendarField = calendarField;
  }

  public CalendarField getCalendarField() {
    return calendarField;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.INTEGER;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "DATEEXTRACT", expression);
    buffer.append("; ").append(calendarField.name()).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return calendarField == ((DateExtract) other).calendarField;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + calendarField.hashCode();
  }
}
