/*
 * A leaf with no parameters that reports LONG and is written as NUMDOCS(). It overrides isConstant
 * to true, unlike the leaf default, since the count is the same for every document.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The number of documents in the index. Written NUMDOCS().
 */
public class NumDocs extends LeafFieldExpression {

  private static final long serialVersionUID = 1L;

  public NumDocs() {
    super(null);
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.LONG;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("NUMDOCS()");
  }
}
