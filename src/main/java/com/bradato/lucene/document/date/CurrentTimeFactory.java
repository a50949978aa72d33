/*
 * Turns the current-time expression into a constant date taken from the context's getNow value at
 * millisecond resolution.
 */
package com.bradato.lucene.document.date;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.constant.ConstantDate;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.CurrentTime;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.util.Date;

public class CurrentTimeFactory extends FieldExpressionFactory<CurrentTime> {

  @Override 
  public FieldExpression rewrite(DocumentContext context, CurrentTime input) {
    // Rewriting inlines the instant as a Date literal, so the rewritten expression no longer asks
    // the context for the time.
    return new Constant(new Date(context.getNow()));
  }

  @Override
  public ConstantValue eval(DocumentContext context, CurrentTime input) {
    return new ConstantDate(context.getNow(), TimeResolution.MILLISECONDS);
  }
  
  @Override
  public FieldArgument createArgument(DocumentBuilder context, CurrentTime input) throws IOException {
    // The date is read once from getNow when the argument is built and registered with the builder
    // as a constant argument.
    return context.registerConstant(new ConstantDate(context.getNow(), TimeResolution.MILLISECONDS));
  }
  
}
