package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * Compares two expressions, after converting both to a common type; true when any pair of values
 * compares so. Written (a = b), (a != b), (a &lt; b), (a &lt;= b), (a &gt; b) or (a &gt;= b).
 */
public class Compare extends MultiaryExpression {

  private static final long serialVersionUID = 1L;

  /**
   * The comparisons.
   */
  public enum Operator {
    EQ("="),
    NE("!="),
    LT("<"),
    LE("<="),
    GT(">"),
    GE(">=");

    private final String symbol;

    private Operator(String symbol) {
      this.symbol = symbol;
    }

    /**
     * How the operator is written, e.g. "&lt;=".
     */
    public String getSymbol() {
      return symbol;
    }
  }

  private final Operator operator;

  public Compare(Operator operator, FieldExpression first, FieldExpression second) {
    super(new FieldExpression[] { first, second }, null);
    // The check comes after super because super must be called first. The arguments themselves may
    // be null and are written as NULL.
    if (operator == null) {
      throw new IllegalArgumentException("A comparison needs an operator");
    }
    this.operator = operator;
  }

  public Operator getOperator() {
    return operator;
  }

  public FieldExpression getFirstArgument() {
    return arguments[0];
  }

  public FieldExpression getSecondArgument() {
    return arguments[1];
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.BOOLEAN;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    // A comparison is always wrapped in parentheses, so a nested one reads back with the same
    // grouping.
    buffer.append('(');
    mode.toString(buffer, arguments[0]);
    buffer.append(' ').append(operator.getSymbol()).append(' ');
    mode.toString(buffer, arguments[1]);
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return operator == ((Compare) other).operator;
  }

  @Override
  public int hashCode() {
    // The operator is never null here, because the constructor rejects null.
    return super.hashCode() * 31 + operator.hashCode();
  }
}
