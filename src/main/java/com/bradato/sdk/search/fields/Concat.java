package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The values of the arguments joined as text, null values left out. Written CONCAT(a, b, ...)
 * or, repeating the last value of a shorter argument, CONCAT(a, b, ...; REPEAT).
 */
public class Concat extends MultiaryExpression {

  private static final long serialVersionUID = 1L;

  private MultiValueMode multiValueMode = MultiValueMode.FILL;

  public Concat(FieldExpression... arguments) {
    super(arguments, null);
  }

  /**
   * A copy of the arguments.
   */
  public FieldExpression[] getArguments() {
    return arguments.clone();
  }

  /**
   * FILL unless set.
   */
  public MultiValueMode getMultiValueMode() {
    return multiValueMode;
  }

  public void setMultiValueMode(MultiValueMode multiValueMode) {
    // Null resets to FILL, so multiValueMode is never null.
    this.multiValueMode = multiValueMode != null ? multiValueMode : MultiValueMode.FILL;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "CONCAT", arguments);
    // FILL is the default and is left out of the text, so CONCAT(a, b) reads back as FILL.
    if (multiValueMode != MultiValueMode.FILL) {
      buffer.append("; ").append(multiValueMode.name());
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return multiValueMode == ((Concat) other).multiValueMode;
  }
}
