/*
 * Moves a date expression by an amount expression in a chosen calendar unit, and is always typed
 * DATE. The two arguments live in the inherited arguments array. The unit is an extra parameter
 * that toString appends after the arguments, and that parametersEqual and hashCode add to the
 * inherited comparison.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.CalendarField;

/**
 * A date (the first argument) moved by an amount (the second) of a calendar unit, in the request's time zone. Written DATEADD(first, second; FIELD).
 */
public class DateAdd extends MultiaryExpression {

  private static final long serialVersionUID = 1L;

  private final CalendarField calendarField;

  public DateAdd(FieldExpression first, FieldExpression second, CalendarField calendarField) {
    super(new FieldExpression[] { first, second }, null);
    // Checked after super, so a missing unit fails construction instead of surfacing later as a
    // null in toString or hashCode.
    if (calendarField == null) {
      throw new IllegalArgumentException("DATEADD needs a calendar field");
    }
    this.calendarField = calendarField;
  }

  public FieldExpression getFirstArgument() {
    return arguments[0];
  }

  public FieldExpression getSecondArgument() {
    return arguments[1];
  }

  public CalendarField getCalendarField() {
    return calendarField;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.DATE;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "DATEADD", arguments);
    // openCall leaves the call open, so the unit name follows a semicolon before the closing
    // parenthesis.
    buffer.append("; ").append(calendarField.name()).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return calendarField == ((DateAdd) other).calendarField;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + calendarField.hashCode();
  }
}
