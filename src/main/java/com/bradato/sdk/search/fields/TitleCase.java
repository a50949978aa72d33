/*
 * Wraps one argument and always reports STRING as its type, whatever the argument's type; it
 * prints as TITLECASE around the argument.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The values with their first letter in upper case. Written TITLECASE(expr).
 */
public class TitleCase extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  public TitleCase(FieldExpression expression) {
    super(expression);
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    call(buffer, mode, "TITLECASE", expression);
  }
}
