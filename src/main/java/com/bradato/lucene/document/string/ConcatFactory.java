/*
 * Implements Concat in three forms. rewrite folds the whole expression into one constant when
 * every argument is constant. eval computes the result directly as the cross product of all
 * argument values. createArgument builds a streaming chain: runs of constant arguments become the
 * prefix or postfix text of the adjacent non-constant argument, and successive non-constant
 * arguments are joined pairwise by ConcatString, which honours the REPEAT multi-value mode.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantArgument;
import com.bradato.lucene.document.constant.ConstantString;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.CharArray;
import com.bradato.sdk.search.fields.Concat;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.MultiValueMode;

import java.io.IOException;

/**
 * {@link FieldExpressionFactory} that implements Concat field.
 */
public class ConcatFactory extends FieldExpressionFactory<Concat> {

  @Override
  public FieldExpression rewrite(DocumentContext context, Concat field) {
    FieldExpression[] args = field.getArguments();
    StringBuilder buffer = null;
    for (int i = 0; i < args.length; i++) {
      ConstantValue arg = context.toConstant(args[i]);
      // can not fold the constants if one of them is not a constant.
      if (arg == null) {
        return field;
      }
      // Null constants are skipped. If every constant is null, buffer stays null and the result is
      // a null Constant rather than an empty string.
      if (!arg.isNull()) {
        if (buffer == null) {
          buffer = new StringBuilder();
        }
        buffer.append(arg.stringValue());
      }
    }
    // return constant.
    return buffer != null ? new Constant(buffer.toString()) : new Constant();
  }

  @Override
  public FieldBuffer eval(DocumentContext context, Concat input) throws IOException {
    // Starts from one empty string, so the first argument that has values is copied as is.
    FieldBuffer out = new ConstantString("");
    int count = 0;
    for (FieldExpression arg : input.getArguments()) {
      FieldBuffer c = FieldBuffers.cast(context.eval(arg), FieldType.STRING);
      // Arguments without values are skipped instead of emptying the product. If all of them are
      // empty, count stays 0 and a null STRING is returned.
      if (c.size() == 0) {
        continue;
      }
      FieldBuffer t = new com.bradato.lucene.document.buffer.StringBuffer();
      // Each round pairs every accumulated string with every value of the next argument. For
      // example, {"a","b"} and {"x","y"} give "ax", "ay", "bx" and "by".
      for (int i = 0; i < out.size(); i++) {
        for (int j = 0; j < c.size(); j++) {
          t.addString(0, new CharArray(out.getString(i), c.getString(j)));
        }
      }
      out = t;
      count++;
    }
    return count != 0 ? out : new NullValue(FieldType.STRING);
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder document, Concat expr) throws IOException {
    boolean repeat = (expr.getMultiValueMode() == MultiValueMode.REPEAT);
    FieldExpression[] args = expr.getArguments();
    int i = 0;
    StringBuilder prefix = new StringBuilder();
    boolean hasPrefix = false;
    // Leading constants fold into the prefix, and null constants are consumed without adding text.
    while (i < args.length) {
      ConstantValue arg =  document.toConstant(args[i]);
      // folding works until the first constant fails.
      if (arg == null) {
        break;
      }
      if (arg.isNull()) {
        i++;
        continue;
      }
      prefix.append(arg.stringValue());
      hasPrefix = true;
      i++;
    }
    // first non constant
    if (i < args.length) {
      // The first non-constant argument takes any following constants, up to the next non-constant
      // argument, as its postfix.
      FieldArgument first = document.createArgument(args[i]);
      i++;
      StringBuilder firstPostfix = new StringBuilder();
      while (i < args.length) {
        ConstantValue arg = document.toConstant(args[i]);
        // folding works until the first constant fails.
        if (arg == null) {
          break;
        }
        if (arg.isNull()) {
          i++;
          continue;
        }
        firstPostfix.append(arg.stringValue());
        i++;
      }
      FieldArgument result = concat(prefix, first, firstPostfix);
      // now compose the rest of the inputs concatenating along the way.
      while (i < args.length) {
        FieldArgument next = document.createArgument(args[i]);
        i++;
        StringBuilder nextPostfix = new StringBuilder();
        while (i < args.length) {
          ConstantValue arg = document.toConstant(args[i]);
          // folding works until the first constant fails.
          if (arg == null) {
            break;
          }
          if (arg.isNull()) {
            i++;
            continue;
          }
          nextPostfix.append(arg.stringValue());
          i++;
        }
        // Later non-constant arguments get only a postfix and are chained onto the result so far.
        // For example, "a",X,"b",Y,"c" becomes ConcatString(ConcatConstant(X,"a","b"),
        // ConcatConstant(Y,"","c")).
        result = new ConcatString(result, concat("", next, nextPostfix), repeat);
      }
      return result;
    } else if (hasPrefix) {
      // Reached when every argument is constant and at least one is non-null.
      return document.createArgument(new Constant(prefix.toString()));
    }
    // Reached when there are no arguments or all of them are null constants.
    return new ConstantArgument(new NullValue(FieldType.STRING));
  }

  /**
   * Wraps the argument with the constant prefix and postfix, if there are any.
   *
   * @param prefix left of the argument.
   * @param infix argument.
   * @param postfix right of the argument.
   * @return a suitable builder
   * @throws IOException on error
   */
  private FieldArgument concat(CharSequence prefix, FieldArgument infix, CharSequence postfix)
      throws IOException {
    char[] pre = toCharArray(prefix);
    char[] post = toCharArray(postfix);
    FieldArgument arg = toString(infix);
    // Without any constant text, the converted argument is returned without a ConcatConstant
    // wrapper.
    return (pre.length > 0 || post.length > 0) ? new ConcatConstant(arg, pre, post) : arg;
  }

  private static char[] toCharArray(CharSequence value) {
    char[] result = new char[value.length()];
    for (int i = 0; i < result.length; i++) {
      result[i] = value.charAt(i);
    }
    return result;
  }
}
