/*
 * Rewrites a field expression tree bottom-up. Children are rewritten first; then, if a factory
 * exists for the node, the factory rewrites the node against the document context. If the factory
 * throws IllegalArgumentException or UnsupportedOperationException, the node is kept with its
 * rewritten children. A null input returns null.
 */
package com.bradato.lucene.document;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.FieldExpressionHandler;

public class ConstantRewrite extends FieldExpressionHandler {

  private final DocumentContext context;

  public ConstantRewrite(DocumentContext context) {
    this.context = context;
  }
  
  @Override
  public FieldExpression handleFieldExpression(FieldExpression input) {
    if (input != null) {
      input = input.rewriteChildren(this);
      FieldExpressionFactory factory = FieldExpressions.getFactoryOrNull(input);
      if (factory != null) {
        try {
          return factory.rewrite(context, input);
        } catch (IllegalArgumentException e) {
          return input;
        } catch (UnsupportedOperationException e) {
          return input;
        }
      }
    }
    return input;
  }
}
