package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.HighlightMode;

/**
 * The text of each occurrence of a scope in a field, written in a highlight mode (null for the
 * request's). Written SCOPEFIELD(field, 'scope') or SCOPEFIELD(field, 'scope'; MODE).
 */
public class ScopeField extends NamedFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String scope;
  private final HighlightMode mode;

  public ScopeField(String fieldName, String scope, HighlightMode mode) {
    super(fieldName, null);
    this.scope = scope;
    // Null means the request's highlight mode.
    this.mode = mode;
  }

  public String getScope() {
    return scope;
  }

  public HighlightMode getMode() {
    return mode;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode m) {
    buffer.append("SCOPEFIELD(");
    appendName(buffer, getFieldName()).append(", ");
    appendString(buffer, scope);
    // The highlight mode is written after a semicolon, and only when set.
    if (mode != null) {
      buffer.append("; ").append(mode.name());
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    ScopeField o = (ScopeField) other;
    return super.parametersEqual(other) && same(scope, o.scope) && mode == o.mode;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(scope, mode);
  }
}
