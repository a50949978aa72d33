package com.bradato.sdk.search.fields;
// SKELETON
public abstract class UnaryFieldExpression extends FieldExpression {
  protected FieldExpression expression;
  protected UnaryFieldExpression(FieldExpression e) { this.expression = e; }
  public FieldExpression getExpression() { return expression; }
}
