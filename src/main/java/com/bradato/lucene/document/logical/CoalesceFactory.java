/*
 * Plans coalesce expressions in three ways: simplifying them when some arguments are constants,
 * evaluating them directly to a buffer, and building a streaming CoalesceArgument. Both evaluation
 * paths first coerce the types of all arguments into one common data type, so the chosen value
 * always has the same type whichever argument wins.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.search.fields.Coalesce;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.util.Arrays;

public class CoalesceFactory extends FieldExpressionFactory<Coalesce> {
  
  @Override
  public FieldExpression rewrite(DocumentContext context, Coalesce source) {
    FieldExpression[] args = source.getArguments();
    if (args.length == 0) {
      return new Constant();
    } else if (args.length == 1) {
      return args[0];
    } else {
      // Stays null while no argument has been dropped or replaced, which lets the method return
      // the source unchanged.
      FieldExpression[] rewrite = null;
      int rewriteLength = 0;
      for (int i=0; i < args.length; i++) {
        ConstantValue c = context.toConstant(args[i]);
        if (c == null) {
          // Non-constants are compacted into the copy only once a rewrite has begun; rewriteLength
          // never exceeds i, so writes never overtake unread arguments.
          if (rewrite != null) {
            rewrite[rewriteLength] = args[i];
            rewriteLength++;
          }
        } else if (c.isNull()) {
          // The copy keeps the i arguments already scanned, and the null constant itself is
          // skipped.
          if (rewrite == null) {
            rewrite = Arrays.copyOf(args, args.length);
            rewriteLength = i;
          }
        } else {
          if (rewrite == null) {
            rewrite = Arrays.copyOf(args, args.length);
            rewriteLength = i;
          }
          // A non-null constant always produces a value, so it ends the list and the loop stops.
          rewrite[rewriteLength] = c.toFieldExpression();
          rewriteLength++;
          break;
        }
      }
      
      if (rewrite != null) {
        if (rewriteLength == 0) {
          return new Constant();
        } else if (rewriteLength == 1) {
          return rewrite[0];
        } else {
          return new Coalesce(Arrays.copyOf(rewrite, rewriteLength));
        }
      } else {
        return source;
      }
    }
  }

  @Override
  public FieldBuffer eval(DocumentContext context, Coalesce source) throws IOException {
    FieldExpression[] input = source.getArguments();
    if (input.length > 0) {
      FieldBuffer[] args = new FieldBuffer[input.length];
      args[0] = context.eval(input[0]);
      DataType type = new DataType(args[0]);
      
      for (int i=1; i < input.length; i++) {
        args[i] = context.eval(input[i]);
        type = type.coerceMinDateResolution(new DataType(args[i]));
      }
      
      for (int i=0; i < args.length; i++) {
        if (args[i].size() != 0) {
          return FieldBuffers.cast(args[i], type);
        }
      }
      
      // we didn't find anything, just return null
      return new NullValue(type.type);
    } else {
      return new NullValue();
    }
  }
  
  @Override
  public FieldArgument createArgument(DocumentBuilder document, Coalesce source) throws IOException {
    FieldExpression[] input = source.getArguments();

    FieldArgument[] args = new FieldArgument[input.length];
    args[0] = document.createArgument(input[0]);
    DataType type = new DataType(args[0].getType(), args[0].getDateResolution(), args[0].getScale());
    
    for (int i=1; i < input.length; i++) {
      args[i] = document.createArgument(input[i]);
      type = type.coerceMinDateResolution(new DataType(args[i].getType(), args[i].getDateResolution(), args[i].getScale()));
    }
    
    // Wrapping each child in a cast makes every argument send values of the common type, which the
    // single shared buffer in CoalesceArgument relies on.
    for (int i=0; i < args.length; i++) {
      args[i] = cast(args[i], type.type, type.dateResolution, type.scale);
    }
    
    return new CoalesceArgument(FieldBuffers.getBuffer(type), args);
  }

}
