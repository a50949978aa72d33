package com.bradato.sdk.search.fields;

import com.bradato.util.FieldExpressionHandler;

/**
 * An expression without child expressions.
 */
abstract class LeafFieldExpression extends FieldExpression {

  private static final long serialVersionUID = 1L;

  protected LeafFieldExpression(String alias) {
    super(alias);
  }

  @Override
  public boolean isConstant() {
    // By default a leaf is not constant. Leaves whose value is the same for every document
    // override this.
    return false;
  }

  @Override
  public boolean hasChildren() {
    return false;
  }

  @Override
  public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
    // There are no children, so the handler is never called and the same instance is returned.
    return this;
  }

  /**
   * Equal when of the same class with {@link #parametersEqual equal parameters}.
   */
  @Override
  public boolean equalsIgnoreAlias(FieldExpression other) {
    // The exact class must match, so a subclass never equals its parent. This lets parametersEqual
    // cast without checking.
    return other != null && other.getClass() == getClass() && parametersEqual(other);
  }

  /**
   * Compares what defines the expression; other is of this class.
   */
  protected boolean parametersEqual(FieldExpression other) {
    return true;
  }
}
