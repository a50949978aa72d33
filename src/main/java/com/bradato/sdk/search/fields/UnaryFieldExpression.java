package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;

/**
 * An expression computed from one other expression, its argument.
 */
public abstract class UnaryFieldExpression extends FieldExpression {

  private static final long serialVersionUID = 1L;

  protected FieldExpression expression;

  protected UnaryFieldExpression(FieldExpression expression) {
    this(expression, null);
  }

  protected UnaryFieldExpression(FieldExpression expression, String alias) {
    super(alias);
    this.expression = expression;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  /**
   * Constant when its argument is.
   */
  @Override
  public boolean isConstant() {
    // A null argument, as in RANDOM(), makes the expression not constant.
    return expression != null && expression.isConstant();
  }

  @Override
  public boolean hasChildren() {
    // A null argument means there are no children to rewrite.
    return expression != null;
  }

  @Override
  public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
    // When the rewrite returns the same instance, nothing is copied. Otherwise a clone gets the
    // new argument and this object stays unchanged.
    FieldExpression e = rewrite(handler, expression);
    if (e == expression) {
      return this;
    }
    UnaryFieldExpression copy = (UnaryFieldExpression) clone();
    copy.expression = e;
    return copy;
  }

  /**
   * The type of the argument, unless a subclass knows better.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    return typeOf(expression, schema);
  }

  /**
   * Equal when of the same class, with equal arguments and {@link #parametersEqual equal parameters}.
   */
  @Override
  public boolean equalsIgnoreAlias(FieldExpression other) {
    // The exact class must match, so the cast cannot fail and a subclass never equals its parent.
    // The alias plays no part.
    return other != null && other.getClass() == getClass()
        && same(expression, ((UnaryFieldExpression) other).expression) && parametersEqual(other);
  }

  /**
   * Compares what besides the argument defines the expression; other is of this class.
   */
  protected boolean parametersEqual(FieldExpression other) {
    return true;
  }

  @Override
  public int hashCode() {
    // Subclasses that have parameters multiply this by 31 and add their own hash.
    return super.hashCode() * 31 + (expression != null ? expression.hashCode() : 0);
  }
}
