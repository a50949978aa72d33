package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * Where a search text first occurs in a string, from a start position on: 1 for the first
 * character, 0 when it does not occur. Written LOCATE(search, string) or
 * LOCATE(search, string, start).
 */
public class Locate extends MultiaryExpression {

  private static final long serialVersionUID = 1L;

  public Locate(FieldExpression search, FieldExpression string) {
    this(search, string, null);
  }

  /**
   * @param startPosition where to start looking, 1 for the first character; null for 1
   */
  public Locate(FieldExpression search, FieldExpression string, FieldExpression startPosition) {
    // The array always has three slots. A missing start position stays a null third argument, and
    // getStartPosition returns that null.
    super(new FieldExpression[] { search, string, startPosition }, null);
  }

  public FieldExpression getSearch() {
    return arguments[0];
  }

  public FieldExpression getString() {
    return arguments[1];
  }

  public FieldExpression getStartPosition() {
    return arguments[2];
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.INTEGER;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    // Without a start position only the two-argument form is written, never a null third argument.
    if (arguments[2] == null) {
      call(buffer, mode, "LOCATE", arguments[0], arguments[1]);
    } else {
      call(buffer, mode, "LOCATE", arguments);
    }
  }
}
