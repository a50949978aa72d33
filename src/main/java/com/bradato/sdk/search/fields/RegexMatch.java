/*
 * Wraps one child expression with a pattern string and reports BOOLEAN; this class only stores and
 * writes the pattern and never compiles it, so the constructor does not check it.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * Whether a value matches a regular expression (Lucene's syntax) as a whole. Written
 * REGEXMATCH(expr, 'pattern').
 */
public class RegexMatch extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String pattern;

  public RegexMatch(FieldExpression expression, String pattern) {
    super(expression);
    this.pattern = pattern;
  }

  public String getPattern() {
    return pattern;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.BOOLEAN;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "REGEXMATCH", expression);
    buffer.append(", ");
    appendString(buffer, pattern).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // Patterns compare as text: "a+" and "aa*" match the same values yet are unequal.
    return same(pattern, ((RegexMatch) other).pattern);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(pattern);
  }
}
