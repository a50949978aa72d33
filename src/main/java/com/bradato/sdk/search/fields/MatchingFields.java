package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The names of the fields the query matched in the document; with a label, the values of that
 * parameter of the matching query parts instead. Written MATCHINGFIELDS() or
 * MATCHINGFIELDS('label').
 */
public class MatchingFields extends LeafFieldExpression {

  private static final long serialVersionUID = 1L;

  /**
   * Null means field names are returned.
   */
  private final String label;

  public MatchingFields() {
    this(null);
  }

  public MatchingFields(String label) {
    // This expression never has an alias.
    super(null);
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("MATCHINGFIELDS(");
    // Only a null label is left out. An empty label is still written between the parentheses.
    if (label != null) {
      appendString(buffer, label);
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return same(label, ((MatchingFields) other).label);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(label);
  }
}
