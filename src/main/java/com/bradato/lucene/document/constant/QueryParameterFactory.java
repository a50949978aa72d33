/*
 * Resolves a named query parameter to a constant. It uses the request's value when present and not
 * null, otherwise the declared default. The same resolved constant feeds the rewrite, evaluation
 * and argument paths.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.QueryParameter;

import java.io.IOException;

public class QueryParameterFactory extends FieldExpressionFactory<QueryParameter> {

  @Override
  public FieldExpression rewrite(DocumentContext context, QueryParameter input) {
    return resolve(context, input).toFieldExpression();
  }

  @Override
  public ConstantValue eval(DocumentContext context, QueryParameter input) {
    return resolve(context, input);
  }
  
  @Override
  public FieldArgument createArgument(DocumentBuilder context, QueryParameter input) throws IOException {
    return context.registerConstant(resolve(context, input));
  }

  private ConstantValue resolve(DocumentContext context, QueryParameter input) {
    
    ConstantValue dv = context.toConstant(input.getDefaultValue());
    ConstantValue rp = context.toConstant(context.getRequestParameter(input.getName()));
    
    if (rp == null || rp.isNull()) return dv;

    // The request value takes the default's type, date resolution and scale. A conversion that
    // throws IllegalArgumentException yields a null of that type rather than the default.
    return rp.cast(dv.getType(), dv.getDateResolution(), dv.getScale());
  }
  
}
