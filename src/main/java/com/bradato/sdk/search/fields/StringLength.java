/*
 * Wraps one child expression, reports INTEGER and is written as a one-argument STRINGLENGTH call;
 * it has no fields of its own, so it overrides neither parametersEqual nor hashCode.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The length of each value as text. Written STRINGLENGTH(expr).
 */
public class StringLength extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  public StringLength(FieldExpression expression) {
    super(expression);
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.INTEGER;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    call(buffer, mode, "STRINGLENGTH", expression);
  }
}
