/*
 * Pairs a field name, held by the base class and given no alias, with a scope string, and always
 * reports LONG. Equality and hashing add the scope to the base's field comparison.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * How many times a scope occurs in a field over the whole index. Written TOTALSCOPEFREQUENCY(field, 'scope').
 */
public class TotalScopeFrequency extends NamedFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String scope;

  public TotalScopeFrequency(String fieldName, String scope) {
    super(fieldName, null);
    this.scope = scope;
  }

  public String getScope() {
    return scope;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.LONG;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("TOTALSCOPEFREQUENCY(");
    appendName(buffer, getFieldName()).append(", ");
    appendString(buffer, scope).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // The scope is checked after the base comparison, so two frequencies on the same field with
    // different scopes are unequal.
    return super.parametersEqual(other) && same(scope, ((TotalScopeFrequency) other).scope);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(scope);
  }
}
