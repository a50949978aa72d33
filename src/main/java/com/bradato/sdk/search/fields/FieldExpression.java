package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.parser.StringParser;

import java.io.Serializable;
import java.util.List;

/**
 * An expression that computes a value for each document: a stored field, a constant, a function
 * of other expressions, ... An expression may carry an alias, the name its value is returned
 * under; without one its alias is its text. {@link #toString()} writes the expression, alias
 * included, in the syntax {@link com.bradato.util.parser.FieldExpressionParsers} reads back.
 */
public abstract class FieldExpression implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  /**
   * How an expression is written.
   */
  public enum StringMode {
    /** With the aliases of the expression and its children ("expr AS alias"). */
    ALIAS,
    /** Without aliases. */
    EXPRESSION;

    /**
     * Writes the expression in this mode; null is written as NULL.
     */
    public void toString(StringBuilder buffer, FieldExpression expression) {
      if (expression == null) {
        buffer.append("NULL");
        return;
      }
      expression.toString(buffer, this);
      // Aliases are written only in ALIAS mode and only when set; writing the default alias would
      // just repeat the text.
      if (this == ALIAS && expression.containsAlias()) {
        buffer.append(" AS ");
        StringParser.appendIdentifier(buffer, expression.alias);
      }
    }
  }

  private String alias;

  protected FieldExpression() {
    this(null);
  }

  protected FieldExpression(String alias) {
    this.alias = alias;
  }

  /**
   * The name the value is returned under: the alias if one is set, else the expression's text.
   */
  public String getAlias() {
    return alias != null ? alias : getDefaultAlias();
  }

  /**
   * The alias used when none is set.
   */
  protected String getDefaultAlias() {
    StringBuilder buffer = new StringBuilder();
    // EXPRESSION mode keeps the aliases of children out of this default alias.
    toString(buffer, StringMode.EXPRESSION);
    return buffer.toString();
  }

  /**
   * Returns true if an alias was set.
   */
  public boolean containsAlias() {
    return alias != null;
  }

  /**
   * Sets the alias; null removes it.
   */
  public void setAlias(String alias) {
    this.alias = alias;
  }

  /**
   * Returns true if the value is the same for every document of a request.
   */
  public abstract boolean isConstant();

  /**
   * Returns true if the expression has child expressions.
   */
  public abstract boolean hasChildren();

  /**
   * Hands each child (null children excepted) to the handler and returns an expression with the
   * children the handler returned: this expression when every child came back unchanged, else a copy.
   */
  public abstract FieldExpression rewriteChildren(FieldExpressionHandler handler);

  /**
   * The type of the values, as far as it can be known from the schema.
   */
  public abstract SchemaField.Type getType(Schema schema);

  /**
   * Writes the expression, without its own alias.
   */
  protected abstract void toString(StringBuilder buffer, StringMode mode);

  /**
   * Returns true if the other expression computes the same values, whatever the aliases.
   */
  public abstract boolean equalsIgnoreAlias(FieldExpression other);

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other instanceof FieldExpression) {
      FieldExpression o = (FieldExpression) other;
      // Aliases count in equals but not in hashCode; this is still consistent, as equal
      // expressions then always share a hash.
      return equalsIgnoreAlias(o) && (alias == null ? o.alias == null : alias.equals(o.alias));
    }
    return false;
  }

  /**
   * The hash of the expression's class; subclasses mix in their parameters. Aliases are left out.
   */
  @Override
  public int hashCode() {
    // A class name's string hash is the same in every run, unlike the identity hash of the Class
    // object.
    return getClass().getName().hashCode();
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    StringMode.ALIAS.toString(buffer, this);
    return buffer.toString();
  }

  @Override
  public FieldExpression clone() {
    try {
      // The copy is shallow: children and arrays are shared with it. Subclasses that hold mutable
      // state copy it themselves, as Freshness does with its ranges.
      return (FieldExpression) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /*-------------------------------------------------------------------------*/
  /* HELPERS                                                                 */
  /*-------------------------------------------------------------------------*/

  /**
   * The handler's answer for the child; null stays null.
   */
  protected static FieldExpression rewrite(FieldExpressionHandler handler, FieldExpression child) {
    return child != null ? handler.handleFieldExpression(child) : null;
  }

  /**
   * The handler's answers for the children, or the same array when none changed.
   */
  protected static FieldExpression[] rewrite(FieldExpressionHandler handler, FieldExpression[] children) {
    // The array is copied on the first change, so the given array is never written to, and getting
    // the same array back means nothing changed. Example: for [a, b, c] with only b rewritten, the
    // result is a new array [a, b', c].
    FieldExpression[] result = children;
    for (int i = 0; i < children.length; i++) {
      FieldExpression r = rewrite(handler, children[i]);
      if (r != children[i]) {
        if (result == children) {
          result = children.clone();
        }
        result[i] = r;
      }
    }
    return result;
  }

  protected static boolean isConstant(FieldExpression child) {
    // A null child counts as constant.
    return child == null || child.isConstant();
  }

  /**
   * Returns true when every child is constant.
   */
  protected static boolean isConstant(FieldExpression... children) {
    for (FieldExpression c : children) {
      if (!isConstant(c)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Equality ignoring aliases; two nulls are equal.
   */
  protected static boolean same(FieldExpression a, FieldExpression b) {
    return a == null ? b == null : (b != null && a.equalsIgnoreAlias(b));
  }

  protected static boolean same(FieldExpression[] a, FieldExpression[] b) {
    // Both arrays must be non-null; null elements compare by same.
    if (a.length != b.length) {
      return false;
    }
    for (int i = 0; i < a.length; i++) {
      if (!same(a[i], b[i])) {
        return false;
      }
    }
    return true;
  }

  protected static boolean same(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  protected static int hash(Object... values) {
    int h = 0;
    for (Object v : values) {
      // Object arrays hash by content. Primitive arrays such as byte[] are not Object[], so
      // callers hash those with Arrays themselves.
      h = 31 * h + (v == null ? 0 : (v instanceof Object[] ? java.util.Arrays.hashCode((Object[]) v) : v.hashCode()));
    }
    return h;
  }

  protected static SchemaField.Type typeOf(FieldExpression expression, Schema schema) {
    return expression != null ? expression.getType(schema) : null;
  }

  /**
   * The type values of both types are converted to when they meet, as the engine does: the same
   * type stays; numbers widen (DOUBLE over FLOAT over DECIMAL over MONEY over LONG over INTEGER,
   * BOOLEAN counting as a number); TEXT counts as STRING; any other pair gives STRING. A null type
   * (a null constant) gives the other type.
   */
  protected static SchemaField.Type coerce(SchemaField.Type a, SchemaField.Type b) {
    // TEXT becomes STRING before any other check, so TEXT with STRING counts as the same type, and
    // null with TEXT gives STRING.
    if (a == SchemaField.Type.TEXT) {
      a = SchemaField.Type.STRING;
    }
    if (b == SchemaField.Type.TEXT) {
      b = SchemaField.Type.STRING;
    }
    if (a == null) {
      return b;
    }
    if (b == null || a == b) {
      return a;
    }
    // The widest type comes first, so the first type of the pair found here is the wider one.
    // Examples: INTEGER and DOUBLE give DOUBLE, LONG and BOOLEAN give LONG, and BOOLEAN and DATE
    // match nothing here and give STRING.
    SchemaField.Type[] order = { SchemaField.Type.DOUBLE, SchemaField.Type.FLOAT, SchemaField.Type.DECIMAL,
        SchemaField.Type.MONEY, SchemaField.Type.LONG, SchemaField.Type.INTEGER };
    for (SchemaField.Type wide : order) {
      if (a == wide || b == wide) {
        SchemaField.Type other = a == wide ? b : a;
        // Numeric types not in the list rank 6, so they also widen to the listed type.
        if (other == SchemaField.Type.BOOLEAN || (other.isNumeric() && rank(other) > rank(wide))) {
          return wide;
        }
        return SchemaField.Type.STRING;
      }
    }
    return SchemaField.Type.STRING;
  }

  private static int rank(SchemaField.Type type) {
    switch (type) {
      case DOUBLE: return 0;
      case FLOAT: return 1;
      case DECIMAL: return 2;
      case MONEY: return 3;
      case LONG: return 4;
      case INTEGER: return 5;
      default: return 6;
    }
  }

  /**
   * The type of several expressions together, by {@link #coerce}.
   */
  protected static SchemaField.Type coerce(Schema schema, FieldExpression... expressions) {
    // The result starts at null, so no expressions give null, and one expression gives its own
    // type (TEXT as STRING).
    SchemaField.Type result = null;
    for (FieldExpression e : expressions) {
      result = coerce(result, typeOf(e, schema));
    }
    return result;
  }

  /**
   * Writes NAME(arg, arg, ...) without the closing parenthesis, so options can follow.
   */
  protected static void openCall(StringBuilder buffer, StringMode mode, String name, FieldExpression... args) {
    // The parenthesis is left open; callers append options after the arguments and then close it.
    buffer.append(name).append('(');
    for (int i = 0; i < args.length; i++) {
      if (i > 0) {
        buffer.append(", ");
      }
      mode.toString(buffer, args[i]);
    }
  }

  /**
   * Writes NAME(arg, arg, ...).
   */
  protected static void call(StringBuilder buffer, StringMode mode, String name, FieldExpression... args) {
    openCall(buffer, mode, name, args);
    buffer.append(')');
  }

  protected static FieldExpression[] toArray(List<? extends FieldExpression> list) {
    // A null list gives an empty array.
    return list != null ? list.toArray(new FieldExpression[list.size()]) : new FieldExpression[0];
  }

  /**
   * A quoted string, or NULL.
   */
  protected static StringBuilder appendString(StringBuilder buffer, String value) {
    // Null is written as the NULL literal, not as a quoted string.
    return value == null ? buffer.append("NULL") : StringParser.appendString(buffer, value);
  }

  protected static StringBuilder appendName(StringBuilder buffer, String name) {
    return StringParser.appendIdentifier(buffer, name);
  }
}
