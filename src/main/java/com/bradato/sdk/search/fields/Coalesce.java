package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The values of the first argument that has any. Written COALESCE(a, b, ...).
 */
public class Coalesce extends MultiaryExpression {

  private static final long serialVersionUID = 1L;

  public Coalesce(FieldExpression... arguments) {
    super(arguments, null);
  }

  /**
   * A copy of the arguments.
   */
  public FieldExpression[] getArguments() {
    return arguments.clone();
  }

  /**
   * The common type of the arguments.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    // With no arguments, or none with a type, coerce returns null, and INTEGER is used instead.
    SchemaField.Type type = coerce(schema, arguments);
    return type != null ? type : SchemaField.Type.INTEGER;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    call(buffer, mode, "COALESCE", arguments);
  }
}
