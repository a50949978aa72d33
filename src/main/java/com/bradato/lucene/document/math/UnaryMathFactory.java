/*
 * Turns each unary math method into a function that transforms one argument, picking the
 * implementation by the argument's data type, and by its scale for ABS. RANDOM is handled apart in
 * the three overridden entry points. rewrite leaves it unfolded. eval builds the doubles directly
 * from the seed values. createArgument registers an internal double field that a random reader
 * fills. Every other method falls through to the inherited rewrite, eval and createArgument, which
 * reach createFunction.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.document.buffer.DoubleBuffer;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantLong;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.fields.CustomArgument;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.UnaryMathExpression;
import com.bradato.sdk.search.fields.UnaryMathExpression.Method;

import java.io.IOException;
import java.util.Random;

/**
 * FieldFunctionFactory method which builds mathematical function which use only an input a parameter.
 */
public class UnaryMathFactory extends UnaryFunctionFactory<UnaryMathExpression> {

  @Override
  protected UnaryFunction createFunction(DocumentContext context, UnaryMathExpression input, DataType.Aware arg) {
    // RADIANS and DEGREES get their own classes, and the trigonometric, root, logarithm and
    // exponential methods share DoubleMathFunction. Every other case uses a per-type valueOf
    // factory. Any method not listed here, RANDOM included, reaches the default and throws, so
    // RANDOM must be caught before this method is called.
    switch (input.getMethod()) {
    case RADIANS:
      return new RadiansFunction(arg.getType());
    case DEGREES:
      return new DegreesFunction(arg.getType());
    case TAN:
      return DoubleMathFunction.TAN.valueOf(arg.getType());
    case SIN:
      return DoubleMathFunction.SIN.valueOf(arg.getType());
    case COS:
      return DoubleMathFunction.COS.valueOf(arg.getType());
    case COT:
      return DoubleMathFunction.COT.valueOf(arg.getType());
    case ATAN:
      return DoubleMathFunction.ATAN.valueOf(arg.getType());
    case ASIN:
      return DoubleMathFunction.ASIN.valueOf(arg.getType());
    case ACOS:
      return DoubleMathFunction.ACOS.valueOf(arg.getType());
    case SQRT:
      return DoubleMathFunction.SQRT.valueOf(arg.getType());
    case LN:
      return DoubleMathFunction.LN.valueOf(arg.getType());
    case EXP:
      return DoubleMathFunction.EXP.valueOf(arg.getType());
    case BITNOT:
      return BitNotArgument.valueOf(arg.getType());
    case ABS:
      // ABS is the only case that also passes the argument's scale to its factory.
      return AbsoluteValue.valueOf(arg.getType(), arg.getScale());
    case FLOOR:
      return Floor.valueOf(arg.getType());
    case CEILING:
      return Ceiling.valueOf(arg.getType());
    case ROUND:
      return Round.valueOf(arg.getType());
    case SIGN:
      return Sign.valueOf(arg.getType());
    default:
      throw new UnsupportedOperationException("Unsupported Function: " + input.getMethod());
    }
  }

  @Override
  public FieldExpression rewrite(DocumentContext context, UnaryMathExpression input) {
    // can't be calculated
    if (input.getMethod() == Method.RANDOM) {
      // RANDOM is returned unchanged so that constant folding never replaces it with one fixed
      // value.
      return input;
    }
    return super.rewrite(context, input);
  }

  @Override
  public FieldBuffer eval(DocumentContext context, UnaryMathExpression input) throws IOException {
    // special case
    if (input.getMethod() == Method.RANDOM) {
      // The seed expression is cast to LONG, and the context seed is the constant that coalesce
      // falls back to.
      FieldBuffer seed = FieldBuffers.coalesce(FieldBuffers.cast(context.eval(input.getExpression()), FieldType.LONG),
          new ConstantLong(context.getSeed()));
      DoubleBuffer out = new DoubleBuffer();
      for (int i = 0; i < seed.size(); i++) {
        // A new Random is built for each seed value, so the same seed always yields the same
        // double. Two seed values give two output doubles, all written to slot 0.
        out.addDouble(0, new Random(seed.getLong(i)).nextDouble());
      }
      return out;
    }
    return super.eval(context, input);
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder context, UnaryMathExpression input) throws IOException {
    if (input.getMethod() == Method.RANDOM) {
      return rand(context, input);
    }
    return super.createArgument(context, input);
  }

  /**
   * Uses the expression's long value when it folds to a non-null constant. A non-constant
   * expression or a null constant falls back to the document-level seed.
   */
  private long getSeed(DocumentBuilder document, FieldExpression field) throws IOException {
    ConstantValue arg = document.toConstant(field);
    // unpack the constant value
    if (arg != null && !arg.isNull()) {
      return arg.longValue();
    }
    return document.getSeed();
  }

  /**
   * Builds a field builder that produces random doubles.
   * 
   * @param document field resolver
   * @param expr random expression
   * @return field builder that produces random doubles
   * @throws IOException on error
   */
  public FieldArgument rand(DocumentBuilder document, UnaryMathExpression expr) throws IOException {
    // register an internal field that is filled by a random reader
    FieldArgument builder = CustomArgument.newDouble();
    // The builder is registered as an internal field first so that its id can be handed to the
    // reader that fills it with random doubles.
    String fieldId = document.registerInternalField(builder);
    document.register(new MathRandomReader(fieldId, getSeed(document, expr.getExpression())));
    return builder;
  }
}
