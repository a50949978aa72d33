package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * A value computed over all values of an expression, such as their count or sum; the method
 * names the function: COUNT(expr), SUM(expr), ...
 */
public class AggregateExpression extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  /**
   * The aggregate functions.
   */
  public enum Method {
    /** The first value. */
    FIRST,
    /** The last value. */
    LAST,
    MIN,
    MAX,
    /** Each distinct value once. */
    DISTINCT,
    COUNT,
    /** The mean. */
    AVG,
    /** The sample variance. */
    VAR_SAMP,
    /** The population variance. */
    VAR_POP,
    /** The sample standard deviation. */
    STDEV,
    /** The population standard deviation. */
    STDEVP,
    SUM
  }

  private final Method method;

  public AggregateExpression(Method method, FieldExpression expression) {
    this(method, expression, null);
  }

  public AggregateExpression(Method method, FieldExpression expression, String alias) {
    super(expression, alias);
    // The method is checked after the base constructor has run. A null method fails here.
    if (method == null) {
      throw new IllegalArgumentException("An aggregate needs a method");
    }
    this.method = method;
  }

  public Method getMethod() {
    return method;
  }

  /**
   * Aggregates depend on the documents, so they are never constant.
   */
  @Override
  public boolean isConstant() {
    return false;
  }

  /**
   * COUNT is LONG; AVG, the variances and standard deviations are DOUBLE (AVG keeps MONEY and
   * DECIMAL); SUM is LONG for whole numbers, DOUBLE for FLOAT and DOUBLE and keeps MONEY and
   * DECIMAL; the other methods keep the argument's type.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    SchemaField.Type arg = typeOf(expression, schema);
    switch (method) {
      case COUNT:
        return SchemaField.Type.LONG;
      case AVG:
        // AVG of INTEGER is DOUBLE, but AVG of MONEY stays MONEY.
        return arg == SchemaField.Type.MONEY || arg == SchemaField.Type.DECIMAL ? arg : SchemaField.Type.DOUBLE;
      case VAR_SAMP:
      case VAR_POP:
      case STDEV:
      case STDEVP:
        return SchemaField.Type.DOUBLE;
      case SUM:
        if (arg == SchemaField.Type.MONEY || arg == SchemaField.Type.DECIMAL) {
          return arg;
        }
        // Any type other than FLOAT, DOUBLE, MONEY or DECIMAL sums to LONG, so SUM of INTEGER is
        // LONG.
        return arg == SchemaField.Type.FLOAT || arg == SchemaField.Type.DOUBLE ? SchemaField.Type.DOUBLE : SchemaField.Type.LONG;
      default:
        // FIRST, LAST, MIN, MAX and DISTINCT keep the argument's type.
        return arg;
    }
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    call(buffer, mode, method.name(), expression);
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // COUNT(x) and SUM(x) must not be equal, so the method is compared.
    return method == ((AggregateExpression) other).method;
  }

  @Override
  public int hashCode() {
    // The method is mixed into the hash to keep it in line with equality by method.
    return super.hashCode() * 31 + method.hashCode();
  }
}
