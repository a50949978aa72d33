/*
 * Wraps one child expression, reports STRING and is written as a one-argument LOWERCASE call; it
 * adds no fields, so it overrides neither parametersEqual nor hashCode.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The values in lower case, by the request's locale. Written LOWERCASE(expr).
 */
public class LowerCase extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  public LowerCase(FieldExpression expression) {
    super(expression);
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    call(buffer, mode, "LOWERCASE", expression);
  }
}
