/*
 * A leaf with no value of its own that stands for the request time; it always reports DATE and
 * writes itself as CURRENTTIME().
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The time of the request. Written CURRENTTIME().
 */
public class CurrentTime extends LeafFieldExpression {

  private static final long serialVersionUID = 1L;

  public CurrentTime() {
    super(null);
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.DATE;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("CURRENTTIME()");
  }
}
