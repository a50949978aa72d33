package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * Each value as text without a leading and/or trailing string, repeated (a space when none is
 * given). Written TRIM(expr), TRIM(expr, 'remove') or TRIM(expr, 'remove'; MODE).
 */
public class Trim extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  /**
   * Which ends are trimmed.
   */
  public enum Mode {
    LEADING,
    TRAILING,
    BOTH
  }

  private final Mode mode;
  private final String removeString;

  public Trim(FieldExpression expression) {
    this(expression, Mode.BOTH, null);
  }

  public Trim(FieldExpression expression, Mode mode, String removeString) {
    super(expression);
    // A null mode means BOTH, so getMode never returns null.
    this.mode = mode != null ? mode : Mode.BOTH;
    this.removeString = removeString;
  }

  public Mode getMode() {
    return mode;
  }

  /**
   * The string removed, or null for a space.
   */
  public String getRemoveString() {
    return removeString;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode m) {
    openCall(buffer, m, "TRIM", expression);
    // The mode can only follow a remove argument. When a mode other than BOTH is set, the remove
    // string is written even when it is null. Trim(x) prints as TRIM(x).
    if (removeString != null || mode != Mode.BOTH) {
      buffer.append(", ");
      appendString(buffer, removeString);
    }
    if (mode != Mode.BOTH) {
      buffer.append("; ").append(mode.name());
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    Trim o = (Trim) other;
    return mode == o.mode && same(removeString, o.removeString);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(mode, removeString);
  }
}
