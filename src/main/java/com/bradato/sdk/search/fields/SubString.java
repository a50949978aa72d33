package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * A part of each value as text: from the offset (0 for the first character; a negative offset
 * counts from the end), at most length characters. Written SUBSTRING(expr, offset) or
 * SUBSTRING(expr, offset, length).
 */
public class SubString extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private final int offset;
  private final int length;

  /**
   * Everything from the offset on.
   */
  public SubString(FieldExpression expression, int offset) {
    // Integer.MAX_VALUE stands for "to the end". toString leaves it out, so SUBSTRING(x, 2) is
    // written back in this two-argument form.
    this(expression, offset, Integer.MAX_VALUE);
  }

  public SubString(FieldExpression expression, int offset, int length) {
    super(expression);
    this.offset = offset;
    this.length = length;
  }

  public int getOffset() {
    return offset;
  }

  /**
   * The most characters kept; Integer.MAX_VALUE for all.
   */
  public int getLength() {
    return length;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "SUBSTRING", expression);
    buffer.append(", ").append(offset);
    // An explicit length of Integer.MAX_VALUE prints the same as no length, e.g. SUBSTRING(x, -3).
    if (length != Integer.MAX_VALUE) {
      buffer.append(", ").append(length);
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    SubString o = (SubString) other;
    return offset == o.offset && length == o.length;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(offset, length);
  }
}
