/*
 * Counts calendar units between two date expressions and reports them as LONG. Both arguments are
 * kept in the inherited array, and the unit is a required field of its own. toString writes the
 * unit after a semicolon, and equality and hashing take it into account.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.CalendarField;

/**
 * How many calendar units lie from the first date to the second. Written DATEDIFF(first, second; FIELD).
 */
public class DateDiff extends MultiaryExpression {

  private static final long serialVersionUID = 1L;

  private final CalendarField calendarField;

  public DateDiff(FieldExpression first, FieldExpression second, CalendarField calendarField) {
    super(new FieldExpression[] { first, second }, null);
    // Rejecting null here keeps toString, parametersEqual and hashCode free of null checks on the
    // unit.
    if (calendarField == null) {
      throw new IllegalArgumentException("DATEDIFF needs a calendar field");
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
    return SchemaField.Type.LONG;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "DATEDIFF", arguments);
    buffer.append("; ").append(calendarField.name()).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return calendarField == ((DateDiff) other).calendarField;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + calendarField.hashCode();
  }
}
