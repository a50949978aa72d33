/*
 * A leaf with no parameters that reports STRING and is written as SCOREEXPLAIN(); isConstant
 * restates the leaf default of false because the explanation belongs to each document's score.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * How the document's score was computed. Written SCOREEXPLAIN().
 */
public class ScoreExplain extends LeafFieldExpression {

  private static final long serialVersionUID = 1L;

  public ScoreExplain() {
    super(null);
  }

  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("SCOREEXPLAIN()");
  }
}
