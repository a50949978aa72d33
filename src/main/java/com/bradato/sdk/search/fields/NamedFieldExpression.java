/*
 * Keeps the field name of a leaf expression; subclasses add their own parameters and chain to
 * parametersEqual and hashCode here so that the name counts in both.
 */
package com.bradato.sdk.search.fields;

/**
 * An expression about one field of the index, given by name.
 */
abstract class NamedFieldExpression extends LeafFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String fieldName;

  protected NamedFieldExpression(String fieldName, String alias) {
    super(alias);
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // The cast holds because LeafFieldExpression.equalsIgnoreAlias checks the class before calling
    // this.
    return same(fieldName, ((NamedFieldExpression) other).fieldName);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(fieldName);
  }
}
