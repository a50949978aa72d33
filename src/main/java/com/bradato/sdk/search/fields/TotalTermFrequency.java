/*
 * Carries only a field name, held by the base class with no alias, reports LONG and prints as
 * TOTALTERMFREQUENCY(field), adding no state of its own.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * How many terms a field holds over the whole index. Written TOTALTERMFREQUENCY(field).
 */
public class TotalTermFrequency extends NamedFieldExpression {

  private static final long serialVersionUID = 1L;

  public TotalTermFrequency(String fieldName) {
    super(fieldName, null);
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.LONG;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("TOTALTERMFREQUENCY(");
    appendName(buffer, getFieldName()).append(')');
  }
}
