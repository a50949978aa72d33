/*
 * A leaf over one named field plus a scope name, reporting INTEGER and written as
 * SCOPEFREQUENCY(field, 'scope'); both parts feed equality and the hash through the chained super
 * calls.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * How many times a scope occurs in a field of the document. Written SCOPEFREQUENCY(field, 'scope').
 */
public class ScopeFrequency extends NamedFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String scope;

  /**
   * The scope is stored as given, with no default for null.
   */
  public ScopeFrequency(String fieldName, String scope) {
    super(fieldName, null);
    this.scope = scope;
  }

  public String getScope() {
    return scope;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.INTEGER;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("SCOPEFREQUENCY(");
    appendName(buffer, getFieldName()).append(", ");
    appendString(buffer, scope).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // The field name is compared first, via NamedFieldExpression, then the scope, so the same
    // scope in another field is a different expression.
    return super.parametersEqual(other) && same(scope, ((ScopeFrequency) other).scope);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(scope);
  }
}
