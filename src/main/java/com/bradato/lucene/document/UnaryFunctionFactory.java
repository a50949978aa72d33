package com.bradato.lucene.document;

import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.UnaryFieldExpression;

import java.io.IOException;

/**
 * A factory that expects a unary function at search time.
 */
public abstract class UnaryFunctionFactory<T extends UnaryFieldExpression> extends
  FieldExpressionFactory<T>
{
  /**
   * Create the function that is represented by this expression.
   * @param context the document reader or cache field builder.
   * @param expr the function expression.
   * @param arg the function argument.
   *
   * @return the function that was created.
   * @throws IOException
   */
  protected abstract UnaryFunction createFunction(DocumentContext context, T expr, DataType.Aware arg) throws IOException;

  @Override
  public FieldExpression rewrite(DocumentContext context, final T expr)
  {
    // Folds the expression into a constant when its argument is constant at rewrite time.
    final ConstantValue arg = context.toConstant(expr.getExpression());

    // Can't optimize any further
    if (arg == null)
    {
      return expr;
    }
    else if (arg.isNull())
    {
      // A null argument gives an empty constant without calling the function.
      return new Constant();
    }

    try
    {
      final FieldBuffer out = createFunction(context, expr, arg).apply(arg);

      if (out.size() == 0)
      {
        return new Constant();
      }
      else if (out.size() != 1)
      {
        return expr;
      }

      FieldExpression rewrite = out.toFieldExpression(0);
      // Falls back to the original expression when the result cannot be turned into an expression.
      return (rewrite != null ? rewrite : expr);
    }
    catch (IOException err)
    {
      // Leave the expression unchanged
      return expr;
    }
  }

  @Override
  public FieldBuffer eval(DocumentContext context, T expr) throws IOException
  {
    FieldBuffer arg = context.eval(expr.getExpression());
    // An empty argument yields null without calling the function.
    if (arg.size() == 0)
    {
      return new NullValue();
    }

    return createFunction(context, expr, arg).apply(arg);
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder context, T expr) throws IOException
  {
    FieldArgument arg = context.createArgument(expr.getExpression());
    return createFunction(context, expr, arg).apply(arg);
  }

}
