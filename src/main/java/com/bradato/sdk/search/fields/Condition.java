package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The true value when the condition holds, else (also for a null condition) the false value.
 * Written IF(condition, trueValue, falseValue).
 */
public class Condition extends MultiaryExpression {

  private static final long serialVersionUID = 1L;

  public Condition(FieldExpression condition, FieldExpression trueValue, FieldExpression falseValue) {
    super(new FieldExpression[] { condition, trueValue, falseValue }, null);
  }

  public FieldExpression getCondition() {
    return arguments[0];
  }

  public FieldExpression getTrueValue() {
    return arguments[1];
  }

  public FieldExpression getFalseValue() {
    return arguments[2];
  }

  /**
   * The common type of the two values.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    // The condition only picks a branch, so its type is left out. Example: IF(c, 1, 2.5) is
    // DOUBLE, as INTEGER and DOUBLE meet at DOUBLE.
    return coerce(schema, arguments[1], arguments[2]);
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    call(buffer, mode, "IF", arguments);
  }
}
