package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The terms of the query found in a field of the document, only those inside a scope when one is
 * given. Written MATCHINGTERMS(field) or MATCHINGTERMS(field, 'scope').
 */
public class MatchingTerms extends NamedFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String scope;

  /**
   * @param scope the scope, or null for the whole field
   */
  public MatchingTerms(String fieldName, String scope) {
    // There is no alias.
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
    appendName(buffer, getFieldName());
    // Only a null scope is left out. An empty scope is still written after the comma.
    if (scope != null) {
      appendString(buffer.append(", "), scope);
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // The superclass compares the field name; the scope is compared here.
    return super.parametersEqual(other) && same(scope, ((MatchingTerms) other).scope);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(scope);
  }
}
