/*
 * Turns a two-operand math expression into something computable in one of three ways. rewrite
 * folds it to a constant when both operands are constants. eval computes it over whole field
 * buffers. createArgument builds a streaming FieldArgument, and takes a one-input fast path when
 * one operand is constant. All three map the expression's method to a BinaryMathOperator with op,
 * settle on one result type with coerce, then dispatch on that type; strings support only ADD, as
 * concatenation, and other type and operator combinations throw UnsupportedOperationException.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantDecimal;
import com.bradato.lucene.document.constant.ConstantDouble;
import com.bradato.lucene.document.constant.ConstantFloat;
import com.bradato.lucene.document.constant.ConstantInteger;
import com.bradato.lucene.document.constant.ConstantLong;
import com.bradato.lucene.document.constant.ConstantMoney;
import com.bradato.lucene.document.constant.ConstantString;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.string.ConcatConstant;
import com.bradato.lucene.document.string.ConcatString;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.fields.BinaryMathExpression;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.MultiValueMode;

import java.io.IOException;

public class BinaryMathFactory extends FieldExpressionFactory<BinaryMathExpression> {
  /**
   * Zero-length affix handed to ConcatConstant for the side that gets no constant text.
   */
  private static final char[] EMPTY_CHAR_ARRAY = new char[0];

  /**
   * Folds two constants: both are read in the coerced type and combined by the operator; the scale
   * from op.scale is passed on only for DECIMAL results.
   */
  private ConstantValue eval(BinaryMathExpression field, ConstantValue x, ConstantValue y) {
    BinaryMathOperator op = op(field);
    FieldType type = coerce(op, x.getType(), y.getType());
    int scale = op.scale(x.getScale(), y.getScale());

    switch (type) {
      case INTEGER:
        return new ConstantInteger(op.intValue(x.intValue(), y.intValue()));
      case LONG:
        return new ConstantLong(op.longValue(x.longValue(), y.longValue()));
      case FLOAT:
        return new ConstantFloat(op.floatValue(x.floatValue(), y.floatValue()));
      case DOUBLE:
        return new ConstantDouble(op.doubleValue(x.doubleValue(), y.doubleValue()));
      case MONEY:
        return new ConstantMoney(op.moneyValue(x.moneyValue(), y.moneyValue()));
      case DECIMAL:
        return new ConstantDecimal(op.decimalValue(x.decimalValue(), y.decimalValue(), scale), scale);
      // For STRING only ADD is defined, as concatenation of the two string values; any other
      // operator falls into the default and throws.
      case STRING:
        if (op == BinaryMathOperator.ADD) {
          return new ConstantString(x.stringValue() + y.stringValue());
        }
        // fall through
      default:
        throw new UnsupportedOperationException("not supported for " + type + " type");
    }
  }

  @Override
  public FieldExpression rewrite(final DocumentContext context, final BinaryMathExpression input) {
    // toConstant yields null for an operand that is not constant; a constant whose isNull() is
    // true on either side turns the whole result into a new no-argument Constant before any
    // folding is tried.
    ConstantValue x = context.toConstant(input.getFirstArgument());
    ConstantValue y = context.toConstant(input.getSecondArgument());
    if (x != null && x.isNull()) {
      return new Constant();
    }
    if (y != null && y.isNull()) {
      return new Constant();
    }
    // Only when both operands are constant is the value computed now; otherwise the expression is
    // returned unchanged for later evaluation.
    if (x != null && y != null) {
      return eval(input, x, y).toFieldExpression();
    }
    return input;
  }

  @Override
  public FieldBuffer eval(DocumentContext context, BinaryMathExpression input) throws IOException {
    BinaryMathOperator op = op(input);
    FieldBuffer a = context.eval(input.getFirstArgument());
    FieldBuffer b = context.eval(input.getSecondArgument());
    // Both buffers are cast to the common type, each keeping its own date resolution and scale;
    // the output takes a's date resolution and the operator's combined scale, and is filled from
    // offset 0.
    FieldType type = coerce(op, a.getType(), b.getType());
    a = FieldBuffers.cast(a, type, a.getDateResolution(), a.getScale());
    b = FieldBuffers.cast(b, type, b.getDateResolution(), b.getScale());
    FieldBuffer out = FieldBuffers.getBuffer(type, a.getDateResolution(), op.scale(a.getScale(), b.getScale()));
    switch (type) {
      case INTEGER:
        op.intValue(out, 0, a, b);
        break;
      case LONG:
        op.longValue(out, 0, a, b);
        break;
      case FLOAT:
        op.floatValue(out, 0, a, b);
        break;
      case DOUBLE:
        op.doubleValue(out, 0, a, b);
        break;
      case MONEY:
        op.moneyValue(out, 0, a, b);
        break;
      case DECIMAL:
        op.decimalValue(out, 0, a, b);
        break;
      case STRING:
        op.stringValue(out, 0, a, b);
        break;
      default:
        throw new UnsupportedOperationException("not supported for " + type + " type");
    }
    return out;
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder document, BinaryMathExpression expr) throws IOException {
    BinaryMathOperator op = op(expr);
    FieldExpression x = expr.getFirstArgument();
    FieldExpression y = expr.getSecondArgument();
    ConstantValue cx = document.toConstant(x);
    ConstantValue cy = document.toConstant(y);
    // A constant first operand keeps the operator; a constant second operand passes op.reverse()
    // with reverse set, so the helper always receives the constant as x. When both are constant
    // the first branch wins.
    if (cx != null) {
      return createArgument(op, cx, document.createArgument(y), false);
    }
    if (cy != null) {
      return createArgument(op.reverse(), cy, document.createArgument(x), true);
    }
    // REPEAT mode sets the repeat flag, which lets BinaryMathFunction.flush call repeat for values
    // still pending at flush.
    boolean repeat = expr.getMultiValueMode() == MultiValueMode.REPEAT;
    FieldArgument xa = document.createArgument(expr.getFirstArgument());
    FieldArgument ya = document.createArgument(expr.getSecondArgument());
    FieldType type = coerce(op, xa.getType(), ya.getType());

    // Each operand is converted to the coerced type before reaching the typed function; DECIMAL
    // conversion keeps each operand's own scale.
    switch (type) {
      case INTEGER:
        return new BinaryIntegerFunction(op, toInteger(xa), toInteger(ya), repeat);
      case LONG:
        return new BinaryLongFunction(op, toLong(xa), toLong(ya), repeat);
      case FLOAT:
        return new BinaryFloatFunction(op, toFloat(xa), toFloat(ya), repeat);
      case DOUBLE:
        return new BinaryDoubleFunction(op, toDouble(xa), toDouble(ya), repeat);
      case MONEY:
        return new BinaryMoneyFunction(op, toMoney(xa), toMoney(ya), repeat);
      case DECIMAL:
        return new BinaryDecimalFunction(op, toDecimal(xa, xa.getScale()), toDecimal(ya, ya.getScale()), repeat);
      case STRING:
        if (op == BinaryMathOperator.ADD) {
          return new ConcatString(toString(xa), toString(ya), repeat, null);
        }
        // fall through
      default:
        throw new UnsupportedOperationException("not supported for " + type + " type");
    }
  }

  /**
   * Builds the one-input path used when one operand is constant. For STRING ADD the constant's
   * characters become a prefix of y's text, or a suffix when reverse is set because the constant
   * was the second operand; reverse is read only here.
   */
  private FieldArgument createArgument(BinaryMathOperator op, ConstantValue x, FieldArgument y, boolean reverse) throws IOException {
    FieldType type = coerce(op, x.getType(), y.getType());

    if (type == FieldType.STRING) {
      if (op == BinaryMathOperator.ADD) {
        if (reverse) {
          return new ConcatConstant(y, EMPTY_CHAR_ARRAY, x.stringValue().toCharArray(), null);
        }
        return new ConcatConstant(y, x.stringValue().toCharArray(), EMPTY_CHAR_ARRAY, null);
      }
      throw new UnsupportedOperationException("not supported for " + type + " type");
    }

    // Numeric types go through FastMathFunction after y is converted to the coerced type; MONEY
    // takes its own route through toMoney.
    switch (type) {
      case INTEGER:
        return fastMathFunction(op, x, toInteger(y));
      case LONG:
        return fastMathFunction(op, x, toLong(y));
      case FLOAT:
        return fastMathFunction(op, x, toFloat(y));
      case DOUBLE:
        return fastMathFunction(op, x, toDouble(y));
      case MONEY:
        return toMoney(op, x, y);
      case DECIMAL:
        return fastMathFunction(op, x, toDecimal(y, y.getScale()));
      case STRING:
      default:
        throw new UnsupportedOperationException("not supported for " + type + " type");
    }
  }

  private FieldArgument fastMathFunction(BinaryMathOperator op, ConstantValue x, FieldArgument y) {
    // The function is built from y's type and scale and then applied to y, so y must already be
    // converted to the coerced type.
    return new FastMathFunction(op, x, y.getType(), y.getScale()).apply(y);
  }

  /**
   * Tries the long-based money path first; if any step of it throws ArithmeticException, the same
   * operation is built as a DECIMAL FastMathFunction with y's scale instead.
   */
  private FieldArgument toMoney(BinaryMathOperator op, ConstantValue x, FieldArgument y) throws IOException {
    try {
      return new FastMoneyFunction(op, x.moneyValue()).apply(toMoney(y));
    } catch (ArithmeticException e) {
      return fastMathFunction(op, x, toDecimal(y, y.getScale()));
    }
  }

  /**
   * One-input money function: each incoming value is combined with the fixed constant as
   * op.moneyValue(constant, value) and passed to the sink, ignoring the index. Its reported scale
   * is always 4.
   */
  private static final class FastMoneyFunction extends UnaryFunction {
    private final BinaryMathOperator op;
    private final long moneyValue;

    public FastMoneyFunction(BinaryMathOperator op, long moneyValue) {
      this.op = op;
      this.moneyValue = moneyValue;
    }

    @Override
    public FieldType getType() {
      return FieldType.MONEY;
    }

    @Override
    public int getScale() {
      return 4;
    }

    @Override
    public void addMoney(int index, long value) throws IOException {
      sink.addMoney(sinkId, op.moneyValue(moneyValue, value));
    }
  }

  /**
   * Maps the expression's method to an operator one to one, with MIN2 and MAX2 becoming MIN and
   * MAX; any other method throws.
   */
  private BinaryMathOperator op(BinaryMathExpression field) {
    switch (field.getMethod()) {
      case ADD:
        return BinaryMathOperator.ADD;
      case SUBTRACT:
        return BinaryMathOperator.SUBTRACT;
      case MULTIPLY:
        return BinaryMathOperator.MULTIPLY;
      case DIVIDE:
        return BinaryMathOperator.DIVIDE;
      case POW:
        return BinaryMathOperator.POW;
      case LOG:
        return BinaryMathOperator.LOG;
      case ATAN2:
        return BinaryMathOperator.ATAN2;
      case MIN2:
        return BinaryMathOperator.MIN;
      case MAX2:
        return BinaryMathOperator.MAX;
      case MOD:
        return BinaryMathOperator.MOD;
      case BITAND:
        return BinaryMathOperator.BITAND;
      case BITANDNOT:
        return BinaryMathOperator.BITANDNOT;
      case BITOR:
        return BinaryMathOperator.BITOR;
      case BITXOR:
        return BinaryMathOperator.BITXOR;
      default:
        throw new UnsupportedOperationException("Unsupported Function: " + field.getMethod());
    }
  }

  /**
   * Whichever type has the higher ordinal in FieldType is passed to op.coerce, which returns the
   * final type; equal types pass through as that type.
   */
  private FieldType coerce(BinaryMathOperator op, FieldType x, FieldType y) {
    return op.coerce(x.ordinal() > y.ordinal() ? x : y);
  }
}
