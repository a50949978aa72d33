/*
 * Combines the values of several expressions into one multi-valued result. rewrite drops NULL
 * constant arguments and replaces other constants with literal expressions. eval merges every
 * argument's values into one buffer of a coerced type. createArgument casts each argument to that
 * type and chains them into nested UnionArguments.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.UnionArgument;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.Union;

import java.io.IOException;
import java.util.Arrays;

public class UnionFactory extends FieldExpressionFactory<Union> {
  
  public UnionFactory() {
    super();
  }
  
  @Override
  public FieldExpression rewrite(DocumentContext context, Union input) {
    FieldExpression[] args = input.getArguments();
    
    // No arguments gives the NULL constant, and a single argument stands for itself.
    if (args.length == 0)
      return new Constant();
    
    if (args.length == 1)
      return args[0];
    
    // The copy is made only at the first constant argument. It keeps the arguments before index i,
    // and later survivors are packed after them.
    FieldExpression[] rewrite = null;
    int rewriteLength = 0;
    
    for (int i=0; i<args.length; i++) {
      ConstantValue c = context.toConstant(args[i]);
      
      if (c == null) {
        if (rewrite != null) {
          rewrite[rewriteLength] = args[i];
          rewriteLength ++;
        }
      }
      else if (c.isNull()) {
        // Example: for [x, NULL, y, 5], the copy is made at index 1 with length 1. y and the
        // literal 5 are then packed after x, which gives Union(x, y, 5).
        if (rewrite == null) {
          rewrite = Arrays.copyOf(args, args.length);
          rewriteLength = i;
        }
      }
      else {
        if (rewrite == null) {
          rewrite = Arrays.copyOf(args, args.length);
          rewriteLength = i;
        }
        rewrite[rewriteLength] = c.toFieldExpression();
        rewriteLength ++;
      }
    }
    
    if (rewrite != null) {
      // If every argument was a NULL constant, the result is NULL. A single survivor is returned
      // without a union.
      if (rewriteLength == 0) {
        return new Constant();
      }
      if (rewriteLength == 1)
        return rewrite[0];
      
      return new Union(Arrays.copyOf(rewrite, rewriteLength));
    }
    
    // With no constant arguments the union is returned unchanged.
    return input;
  }
  
  @Override
  public FieldBuffer eval(DocumentContext context, Union union) throws IOException {
    FieldExpression[] input = union.getArguments();
    
    if (input.length > 0) {
      FieldBuffer[] args = new FieldBuffer[input.length];
      args[0] = context.eval(input[0]);
      DataType type = new DataType(args[0]);
      
      for (int i=1; i<input.length; i++) {
        args[i] = context.eval(input[i]);
        type = type.coerceMinDateResolution(new DataType(args[i]));
      }
      // Each argument is cast to the common type and flushed into one output buffer under id 0, so
      // its values are appended in argument order.
      FieldBuffer output = FieldBuffers.getBuffer(type);
      
      for (int i=0; i<args.length; i++) {
        FieldBuffers.cast(args[i], type).flush(output, 0);
      }
      return output;
    }
    else {
      // An empty union evaluates to NULL.
      return new NullValue();
    }
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder context, Union source) throws IOException {
    FieldExpression[] input = source.getArguments();
    FieldArgument[] args = new FieldArgument[input.length];
    // Expects at least one argument, because input[0] is read without a length check.
    args[0] = context.createArgument(input[0]);
    DataType type = new DataType(args[0]);
    
    for (int i=1; i<input.length; i++) {
      args[i] = context.createArgument(input[i]);
      type = type.coerceMinDateResolution(new DataType(args[i]));
    }
    FieldArgument arg = cast(args[0], type.type, type.dateResolution, type.scale);
    
    for (int i=1; i<args.length; i++) {
      // Arguments are chained from the left, so three arguments give
      // UnionArgument(UnionArgument(a, b), c).
      arg = new UnionArgument(arg, cast(args[i], type.type, type.dateResolution, type.scale));
    }
    return arg;
  }
}
