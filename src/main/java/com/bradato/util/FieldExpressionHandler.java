package com.bradato.util;

import com.bradato.sdk.search.fields.FieldExpression;

/**
 * Visits or rewrites field expressions. {@link FieldExpression#rewriteChildren(FieldExpressionHandler)}
 * hands each child of an expression to {@link #handleFieldExpression(FieldExpression)} and puts
 * what it returns in the child's place; a handler recurses by calling rewriteChildren itself.
 */
public abstract class FieldExpressionHandler {

  /**
   * Returns the expression to use in place of the input: the input itself, or another one.
   */
  public abstract FieldExpression handleFieldExpression(FieldExpression input);
}
