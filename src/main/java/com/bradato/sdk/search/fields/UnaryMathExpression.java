package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * A math function of one argument; the method names the function: ABS(expr), SQRT(expr), ...
 * RANDOM(seed) gives a random number from 0 to 1, the same for the same seed; its seed may be left
 * out (RANDOM()) to use the request's.
 */
public class UnaryMathExpression extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  /**
   * The functions; the trigonometric ones take radians.
   */
  public enum Method {
    ABS,
    SIGN,
    FLOOR,
    CEILING,
    ROUND,
    SQRT,
    EXP,
    /** The natural logarithm. */
    LN,
    SIN,
    COS,
    TAN,
    COT,
    ASIN,
    ACOS,
    ATAN,
    /** Degrees to radians. */
    RADIANS,
    /** Radians to degrees. */
    DEGREES,
    /** The bits of a whole number inverted. */
    BITNOT,
    RANDOM
  }

  private final Method method;

  public UnaryMathExpression(Method method, FieldExpression expression) {
    super(expression);
    // Rejected here because getType, toString and hashCode all use the method without a null
    // check.
    if (method == null) {
      throw new IllegalArgumentException("A math function needs a method");
    }
    this.method = method;
  }

  public Method getMethod() {
    return method;
  }

  /**
   * RANDOM is never constant.
   */
  @Override
  public boolean isConstant() {
    // The method is checked first, so RANDOM with a constant seed is still not constant.
    return method != Method.RANDOM && super.isConstant();
  }

  /**
   * ABS, FLOOR, CEILING, ROUND and BITNOT keep the argument's type, SIGN is INTEGER, the others
   * DOUBLE.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    switch (method) {
      case ABS:
      case FLOOR:
      case CEILING:
      case ROUND:
      case BITNOT:
        // For example, ABS or ROUND of an INTEGER field stays INTEGER, while SQRT of the same
        // field is DOUBLE.
        return typeOf(expression, schema);
      case SIGN:
        return SchemaField.Type.INTEGER;
      default:
        return SchemaField.Type.DOUBLE;
    }
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    // A null argument is RANDOM() using the request's seed, written with empty parentheses.
    if (expression == null) {
      call(buffer, mode, method.name());
    } else {
      call(buffer, mode, method.name(), expression);
    }
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return method == ((UnaryMathExpression) other).method;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + method.hashCode();
  }
}
