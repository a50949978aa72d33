package com.bradato.sdk.search.fields;

import com.bradato.util.FieldExpressionHandler;

/**
 * An expression computed from a list of argument expressions.
 */
abstract class MultiaryExpression extends FieldExpression {

  private static final long serialVersionUID = 1L;

  /**
   * Not final, because rewriteChildren puts a new array into a clone.
   */
  protected FieldExpression[] arguments;

  protected MultiaryExpression(FieldExpression[] arguments, String alias) {
    super(alias);
    // The array is copied, so later changes to the caller's array do not reach this expression.
    // Null means no arguments. Slots may hold null, as in Locate.
    this.arguments = arguments != null ? arguments.clone() : new FieldExpression[0];
  }

  /**
   * Constant when every argument is.
   */
  @Override
  public boolean isConstant() {
    return isConstant(arguments);
  }

  @Override
  public boolean hasChildren() {
    return arguments.length != 0;
  }

  @Override
  public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
    FieldExpression[] args = rewrite(handler, arguments);
    // The same array back means no child was replaced, so this instance is returned instead of a
    // copy.
    if (args == arguments) {
      return this;
    }
    // The copy gets the new array rather than having the shared one written into, so this instance
    // keeps its children.
    MultiaryExpression copy = (MultiaryExpression) clone();
    copy.arguments = args;
    return copy;
  }

  /**
   * Equal when of the same class, with equal arguments and {@link #parametersEqual equal parameters}.
   */
  @Override
  public boolean equalsIgnoreAlias(FieldExpression other) {
    return other != null && other.getClass() == getClass()
        && same(arguments, ((MultiaryExpression) other).arguments) && parametersEqual(other);
  }

  /**
   * Compares what besides the arguments defines the expression; other is of this class.
   */
  protected boolean parametersEqual(FieldExpression other) {
    return true;
  }

  @Override
  public int hashCode() {
    // The cast passes the array as one argument instead of spreading it as varargs.
    return super.hashCode() * 31 + hash((Object) arguments);
  }
}
