package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The length of a field's text, as the engine keeps it for scoring. Written FIELDLENGTH(field).
 */
public class FieldLength extends NamedFieldExpression {

  private static final long serialVersionUID = 1L;

  public FieldLength(String fieldName) {
    super(fieldName, null);
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    // The type is FLOAT whatever the field's own type, because the value is the length the engine
    // keeps for scoring.
    return SchemaField.Type.FLOAT;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("FIELDLENGTH(");
    // The field name is written as an identifier, not as a quoted string.
    appendName(buffer, getFieldName()).append(')');
  }
}
