package com.bradato.util;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.parser.FieldExpressionParsers;

/**
 * Makes field expressions from their text form, the form {@link FieldExpression#toString()} writes.
 */
public final class FieldExpressionFactory {

  private FieldExpressionFactory() {
  }

  /**
   * Parses a field expression such as "title", "MULTIPLY(price, 2)" or "UPPERCASE(title) AS t".
   *
   * @return the expression, or null for null text
   * @throws IllegalArgumentException if the text is no valid field expression
   */
  public static FieldExpression parseFieldExpression(String text) {
    // This method adds no checks of its own; null text and invalid text are handled by
    // FieldExpressionParsers.
    return FieldExpressionParsers.parse(text);
  }
}
