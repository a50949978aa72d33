package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

import java.util.List;

/**
 * AND or OR of its arguments, or NOT: NOT of several arguments is true when any of them is false.
 * A null argument makes the result null. Written (a AND b AND c), (a OR b) and NOT(a), or
 * AND(a) and OR() for fewer than two arguments.
 */
public class BooleanExpression extends MultiaryExpression {

  private static final long serialVersionUID = 1L;

  /**
   * The logical operators.
   */
  public enum Operator {
    AND,
    OR,
    NOT
  }

  private final Operator operator;

  public BooleanExpression(Operator operator, FieldExpression... arguments) {
    // The operator is checked after the base constructor has run. A null operator fails here.
    super(arguments, null);
    if (operator == null) {
      throw new IllegalArgumentException("A boolean expression needs an operator");
    }
    this.operator = operator;
  }

  public BooleanExpression(Operator operator, List<? extends FieldExpression> arguments) {
    this(operator, toArray(arguments));
  }

  public Operator getOperator() {
    return operator;
  }

  /**
   * A copy of the arguments.
   */
  public FieldExpression[] getArguments() {
    // The array is cloned so callers cannot replace the arguments; the arguments themselves are
    // shared.
    return arguments.clone();
  }

  public FieldExpression getArgument(int index) {
    return arguments[index];
  }

  public int getArgumentCount() {
    return arguments.length;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.BOOLEAN;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    // NOT, and any operator with fewer than two arguments, uses call form: NOT(a), AND(a), OR().
    if (operator == Operator.NOT || arguments.length < 2) {
      call(buffer, mode, operator.name(), arguments);
    } else {
      // Infix form: (a AND b AND c), with each argument written by the mode.
      buffer.append('(');
      for (int i = 0; i < arguments.length; i++) {
        if (i > 0) {
          buffer.append(' ').append(operator.name()).append(' ');
        }
        mode.toString(buffer, arguments[i]);
      }
      buffer.append(')');
    }
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return operator == ((BooleanExpression) other).operator;
  }

  @Override
  public int hashCode() {
    // The operator is mixed in so that AND and OR over the same arguments hash apart.
    return super.hashCode() * 31 + operator.hashCode();
  }
}
