/*
 * Wraps one child expression with a delimiter and reports a single STRING, written as
 * MULTIVALUEJOIN with the delimiter as a quoted string.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * All values of an expression joined into one text by a delimiter. Written
 * MULTIVALUEJOIN(expr, 'delimiter').
 */
public class MultiValueJoin extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String delimiter;

  public MultiValueJoin(FieldExpression expression, String delimiter) {
    super(expression);
    // A null delimiter becomes the empty string, so new MultiValueJoin(e, null) equals, hashes and
    // is written the same as new MultiValueJoin(e, ""), and getDelimiter never returns null.
    this.delimiter = delimiter != null ? delimiter : "";
  }

  public String getDelimiter() {
    return delimiter;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "MULTIVALUEJOIN", expression);
    buffer.append(", ");
    appendString(buffer, delimiter).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return same(delimiter, ((MultiValueJoin) other).delimiter);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(delimiter);
  }
}
