package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The values of a field of the document, by name. The name "*" stands for every field; names
 * starting with '.' are the engine's own fields (".id", ".score", ".zone", ...).
 */
public class StoredField extends NamedFieldExpression {

  private static final long serialVersionUID = 1L;

  public StoredField(String fieldName) {
    this(fieldName, null);
  }

  public StoredField(String fieldName, String alias) {
    super(fieldName, alias);
  }

  /**
   * The type of the schema field; ".score" is FLOAT and any unknown field STRING.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    // ".score" is checked first, so it is FLOAT even without a schema.
    if (".score".equals(getFieldName())) {
      return SchemaField.Type.FLOAT;
    }
    SchemaField field = schema != null ? schema.getField(getFieldName()) : null;
    // A null schema, an unknown field, or a field without a type all give STRING.
    return field != null && field.getType() != null ? field.getType() : SchemaField.Type.STRING;
  }

  /**
   * The field name.
   */
  @Override
  protected String getDefaultAlias() {
    // Without an alias, the result is named after the field.
    return getFieldName();
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    appendName(buffer, getFieldName());
  }
}
