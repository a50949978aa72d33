package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * A math function of two arguments; the method names the function: ADD(a, b), DIVIDE(a, b), ...
 * With REPEAT as in ADD(a, b; REPEAT), a multi-valued argument that runs out of values repeats
 * its last one.
 */
public class BinaryMathExpression extends MultiaryExpression {

  private static final long serialVersionUID = 1L;

  /**
   * The functions.
   */
  public enum Method {
    ADD,
    SUBTRACT,
    MULTIPLY,
    DIVIDE,
    /** The remainder of the division. */
    MOD,
    /** The first argument to the power of the second. */
    POW,
    /** The logarithm of the first argument in the base of the second. */
    LOG,
    ATAN2,
    /** The smaller argument. */
    MIN2,
    /** The larger argument. */
    MAX2,
    BITAND,
    BITANDNOT,
    BITOR,
    BITXOR
  }

  private final Method method;
  /**
   * FILL by default. toString leaves FILL out, so the default prints as ADD(a, b).
   */
  private MultiValueMode multiValueMode = MultiValueMode.FILL;

  public BinaryMathExpression(Method method, FieldExpression first, FieldExpression second) {
    // Exactly two arguments, the first at 0 and the second at 1.
    super(new FieldExpression[] { first, second }, null);
    if (method == null) {
      throw new IllegalArgumentException("A math function needs a method");
    }
    this.method = method;
  }

  public Method getMethod() {
    return method;
  }

  public FieldExpression getFirstArgument() {
    return arguments[0];
  }

  public FieldExpression getSecondArgument() {
    return arguments[1];
  }

  /**
   * FILL unless set.
   */
  public MultiValueMode getMultiValueMode() {
    return multiValueMode;
  }

  public void setMultiValueMode(MultiValueMode multiValueMode) {
    // Null falls back to FILL, so the mode is never null.
    this.multiValueMode = multiValueMode != null ? multiValueMode : MultiValueMode.FILL;
  }

  /**
   * LOG and ATAN2 are DOUBLE, POW DOUBLE unless of DECIMALs; the others take the wider argument
   * type, in the order BOOLEAN, INTEGER, LONG, MONEY, DECIMAL, FLOAT, DOUBLE, STRING.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    // The wider type is worked out first. LOG, ATAN2 and POW then override it.
    SchemaField.Type type = wider(typeOf(arguments[0], schema), typeOf(arguments[1], schema));
    switch (method) {
      case LOG:
      case ATAN2:
        return SchemaField.Type.DOUBLE;
      case POW:
        // POW of two DECIMALs stays DECIMAL; INTEGER to an INTEGER power is DOUBLE.
        return type == SchemaField.Type.DECIMAL ? type : SchemaField.Type.DOUBLE;
      default:
        return type;
    }
  }

  /**
   * Narrowest first. The position decides which argument type wins.
   */
  private static final SchemaField.Type[] ORDER = { SchemaField.Type.BOOLEAN, SchemaField.Type.INTEGER,
      SchemaField.Type.LONG, SchemaField.Type.MONEY, SchemaField.Type.DECIMAL, SchemaField.Type.FLOAT,
      SchemaField.Type.DOUBLE, SchemaField.Type.STRING };

  private static int order(SchemaField.Type type) {
    for (int i = 0; i < ORDER.length; i++) {
      if (ORDER[i] == type) {
        return i;
      }
    }
    // TEXT ranks with STRING (7). Types not listed rank 8, above all, and null ranks -1.
    return type == SchemaField.Type.TEXT ? ORDER.length - 1 : (type == null ? -1 : ORDER.length);
  }

  private static SchemaField.Type wider(SchemaField.Type a, SchemaField.Type b) {
    if (a == null) {
      // With both types unknown the result is INTEGER.
      return b != null ? b : SchemaField.Type.INTEGER;
    }
    if (b == null) {
      return a;
    }
    // Ties keep the first: TEXT against STRING gives TEXT. INTEGER (1) against FLOAT (5) gives
    // FLOAT.
    return order(a) >= order(b) ? a : b;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, method.name(), arguments);
    // Only a mode other than FILL is written, as in ADD(a, b; REPEAT).
    if (multiValueMode != MultiValueMode.FILL) {
      buffer.append("; ").append(multiValueMode.name());
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    BinaryMathExpression o = (BinaryMathExpression) other;
    // The mode is part of equality, so ADD(a, b) and ADD(a, b; REPEAT) differ.
    return method == o.method && multiValueMode == o.multiValueMode;
  }

  @Override
  public int hashCode() {
    // The mode is left out of the hash. Expressions differing only by mode share a hash but are
    // still unequal.
    return super.hashCode() * 31 + method.hashCode();
  }
}
