/*
 * Turns a Cast field expression into a folded constant, an evaluated FieldBuffer or a converting
 * FieldArgument, depending on the caller. Both rewrite and createArgument try constant folding
 * first, so a cast the context can compute is never built as a per-document conversion. Only date
 * casts use the date resolution, and only decimal casts use the scale.
 */
package com.bradato.lucene.document.cast;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

/**
 * Handles Cast function for field expression implementation.
 */
public class CastFactory extends FieldExpressionFactory<Cast> {

  @Override
  public FieldExpression rewrite(DocumentContext context, Cast input) {
    ConstantValue arg = context.toConstant(input);
    // When the context cannot reduce the cast to a constant, the original expression is kept
    // unchanged.
    return (arg != null) ? arg.toFieldExpression() : input;
  }
  
  @Override
  public FieldBuffer eval(DocumentContext context, Cast input) throws IOException {
    FieldBuffer arg = context.eval(input.getExpression());
    FieldType toType = FieldType.valueOf(input.getType());
    // The inner expression is evaluated first, and the resulting buffer is then converted.
    // Resolution and scale are passed along whatever the target type.
    return FieldBuffers.cast(arg, toType, input.getDateResolution(), input.getScale());
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder context, Cast input) throws IOException {
    ConstantValue cx = context.toConstant(input);
    if (cx != null) {
      // A constant cast is registered as is, and no argument is created for the inner expression.
      return context.registerConstant(cx);
    } else {
      FieldArgument arg = context.createArgument(input.getExpression());
      FieldType toType = FieldType.valueOf(input.getType());

      switch(toType) {
      case STRING:
        return toString(arg);
      case INTEGER:
        return toInteger(arg);
      case LONG:
        return toLong(arg);
      case FLOAT:
        return toFloat(arg);
      case DOUBLE:
        return toDouble(arg);
      case BOOLEAN:
        return toBoolean(arg);
      case DATE:
        return toDate(arg, input.getDateResolution());
      case POINT:
        return toPoint(arg);
      case SHAPE:
        return toShape(arg);
      case MONEY:
        return toMoney(arg);
      case DECIMAL:
        return toDecimal(arg, input.getScale());
      default:
        // Target types without a branch above end here with an unsupported-expression error naming
        // the argument and the type.
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION, "Cannot cast %s to '%s'", arg, toType);
      }
    }
  }
  
}
