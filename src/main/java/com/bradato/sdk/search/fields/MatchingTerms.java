package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The terms of the query found in a field of the document, optionally only those inside a scope (null for any). Written MATCHINGTERMS(field, 'scope').
 */
public class MatchingTerms extends NamedFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String scope;

  public MatchingTerms(String fieldName, String scope) {
    super(fieldName, null);
    this.scope = scope;
  }

  public String getScope() {
    return scope;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("MATCHINGTERMS(");
    appendName(buffer, getFieldName()).append(", ");
    appendString(buffer, scope).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return super.parametersEqual(other) && same(scope, ((MatchingTerms) other).scope);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(scope);
  }
}
