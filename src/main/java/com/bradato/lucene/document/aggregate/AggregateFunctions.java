/*
 * Builds aggregate functions from aggregate expressions and chooses a concrete Aggregate from the
 * method and the input field type. It offers two evaluation paths. eval pushes an already
 * evaluated buffer through a short-lived function and copies the result into a new buffer.
 * createArgument instead wraps a streaming child argument in an AggregateArgument, with the
 * document builder's cache flags adjusted only while the child is built. rewrite drops an
 * aggregate over a group-by key when the result would be the key itself. Types a method does not
 * handle raise UnsupportedOperationException from createFunction.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.FieldExpressions;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.document.virtual.GroupByKey;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

public class AggregateFunctions extends FieldExpressionFactory<AggregateExpression> {
  /**
   * Sets up the document as if it had the given aggregate expression in it.
   * @param document  The document builder to configure.
   * @param field  The aggregate expression.
   */
  public static void setCacheInfo(DocumentBuilder document, 
                                 AggregateExpression field) {
    //The first value can only be retrieved if all values are cached.
    //All other aggregates can only be computed if their input fields
    //reach the bottom of the document (in one piece)
    AggregateExpression.Method method = field.getMethod();
    // Example: FIRST clears only the multi-value flag. LAST clears both flags, because it also
    // fails the second test. MIN, COUNT and every other method clear only the single-value flag.
    if (method == AggregateExpression.Method.FIRST || method == AggregateExpression.Method.LAST) {
      document.setCacheMultiValue(false);
    }
    if (method != AggregateExpression.Method.FIRST) {
      document.setCacheSingleValue(false);
    }
  }
  
  /**
   * Only FIRST is sorted directly on its inner expression; every other method uses the factory's
   * default comparator.
   */
  @Override
  public SortComparator toSortComparator(BradatoSearcher searcher, SortInfo sort, AggregateExpression expr, boolean asc, Sort.NullSortOrder nulls) throws IOException {
    if (expr.getMethod() == AggregateExpression.Method.FIRST) {
      //We can sort FIRST as long as it's not multi-valued.
      return FieldExpressions.getDirectComparator(searcher, sort, expr.getExpression(), asc, nulls);
    }
    return super.toSortComparator(searcher, sort, expr, asc, nulls);
  }
  
  @Override
  public FieldExpression rewrite(DocumentContext context, AggregateExpression input) {
    
    FieldExpression arg = input.getExpression();
    
    // FIRST, LAST, MIN, MAX and DISTINCT each yield one of their input values, so over the group
    // key they yield the key itself and the aggregate can be dropped. COUNT, SUM, AVG and the
    // variance methods fall through and keep the aggregate.
    if (arg instanceof GroupByKey) {
      switch(input.getMethod()) {
        case FIRST: return arg;
        case LAST: return arg;
        case MIN: return arg;
        case MAX: return arg;
        case DISTINCT: return arg; //This is VERY case-specific because there is only one DISTINCT value.
        default: break;
      }
    }

    return input;
  }
  
  @Override
  public FieldBuffer eval(DocumentContext context, AggregateExpression input) throws IOException {
    // The input is fully evaluated first, because its type and scale decide which function
    // createFunction picks.
    FieldBuffer in = context.eval(input.getExpression());
    
    Aggregate func = createFunction(context, input, in.getType(), in.getScale());
    try {
      // The output buffer takes the function's type and scale, not the input's; COUNT over
      // strings, for example, gives a LONG buffer. Only the date resolution comes from the input.
      FieldBuffer out = FieldBuffers.getBuffer(func.getType(), in.getDateResolution(), func.getScale());
      // Every input value goes to the function under id 0, and then the single aggregated result,
      // or the distinct set, is written to the output.
      in.flush(func, 0);
      func.flush(out, 0);

      return out;
    } finally {
      // The output holds copies, so the function's buffers and spill files are released here.
      func.close();
    }
  }
  
  @Override
  public FieldArgument createArgument(DocumentBuilder document, AggregateExpression expr) throws IOException {
    // The flags are saved because setCacheInfo changes them for building this child only; the
    // finally block restores them so later sibling arguments see the original settings.
    boolean cacheMultiValue = document.cacheMultiValue();
    boolean cacheSingleValue = document.cacheSingleValue();

    try {
      setCacheInfo(document, expr);
      FieldArgument argument = document.createArgument(expr.getExpression());

      try {
        return new AggregateArgument(argument, createFunction(document, expr, argument.getType(), argument.getScale()));

      } catch (UnsupportedOperationException e) {
        // An unsupported method and type pair is reported through unsupported with the expression
        // and the built child argument, instead of as a bare UnsupportedOperationException.
        throw unsupported(expr, argument);
      }
    } finally {
      document.setCacheMultiValue(cacheMultiValue);
      document.setCacheSingleValue(cacheSingleValue);
    }
  }

  /**
   * Selects the function by method, then by input type. The scale is passed only to
   * decimal-specific functions and to Distinct; the others ignore it.
   */
  public Aggregate createFunction(final DocumentContext context, final AggregateExpression input, final FieldType type, final int scale) {
    switch (input.getMethod()) {
      case FIRST:
        switch(type) {
          case INTEGER: return new FirstInteger(FirstMode.FIRST);
          case LONG: return new FirstLong(FirstMode.FIRST);
          case FLOAT: return new FirstFloat(FirstMode.FIRST);
          case DOUBLE: return new FirstDouble(FirstMode.FIRST);
          case MONEY: return new FirstMoney(FirstMode.FIRST);
          case DECIMAL: return new FirstDecimal(FirstMode.FIRST, scale);
          case BOOLEAN: return new FirstBoolean(FirstMode.FIRST);
          case DATE: return new FirstDate(FirstMode.FIRST);
          case STRING: return new FirstString(FirstMode.FIRST);
          case BINARY: return new FirstBytes(FirstMode.FIRST);
          case POINT: return new FirstPoint(FirstMode.FIRST);
          case SHAPE: return new FirstShape(FirstMode.FIRST);
          default: throw new UnsupportedOperationException();
        }
      // LAST reuses the First classes; only the FirstMode differs, and that mode controls whether
      // later values replace the stored one.
      case LAST:
        switch(type) {
          case INTEGER: return new FirstInteger(FirstMode.LAST);
          case LONG: return new FirstLong(FirstMode.LAST);
          case FLOAT: return new FirstFloat(FirstMode.LAST);
          case DOUBLE: return new FirstDouble(FirstMode.LAST);
          case MONEY: return new FirstMoney(FirstMode.LAST);
          case DECIMAL: return new FirstDecimal(FirstMode.LAST, scale);
          case BOOLEAN: return new FirstBoolean(FirstMode.LAST);
          case DATE: return new FirstDate(FirstMode.LAST);
          case STRING: return new FirstString(FirstMode.LAST);
          case BINARY: return new FirstBytes(FirstMode.LAST);
          case POINT: return new FirstPoint(FirstMode.LAST);
          case SHAPE: return new FirstShape(FirstMode.LAST);
          default: throw new UnsupportedOperationException();
        }
      // MIN reuses the Max classes with CompareOperator.LT in place of GT, so one set of classes
      // serves both directions.
      case MIN:
        switch(type) {
          case INTEGER: return new MaxInteger(CompareOperator.LT);
          case LONG: return new MaxLong(CompareOperator.LT);
          case FLOAT: return new MaxFloat(CompareOperator.LT);
          case DOUBLE: return new MaxDouble(CompareOperator.LT);
          case MONEY: return new MaxMoney(CompareOperator.LT);
          case DECIMAL: return new MaxDecimal(CompareOperator.LT, scale);
          case BOOLEAN: return new MaxBoolean(CompareOperator.LT);
          case DATE: return new MaxDate(CompareOperator.LT);
          case STRING: return new MaxString(CompareOperator.LT);
          case BINARY: return new MaxBytes(CompareOperator.LT);
          case POINT: return new MaxPoint(CompareOperator.LT);
          case SHAPE: return new MaxShape(CompareOperator.LT);
          default: throw new UnsupportedOperationException();
        }
      case MAX:
        switch(type) {
          case INTEGER: return new MaxInteger(CompareOperator.GT);
          case LONG: return new MaxLong(CompareOperator.GT);
          case FLOAT: return new MaxFloat(CompareOperator.GT);
          case DOUBLE: return new MaxDouble(CompareOperator.GT);
          case MONEY: return new MaxMoney(CompareOperator.GT);
          case DECIMAL: return new MaxDecimal(CompareOperator.GT, scale);
          case BOOLEAN: return new MaxBoolean(CompareOperator.GT);
          case DATE: return new MaxDate(CompareOperator.GT);
          case STRING: return new MaxString(CompareOperator.GT);
          case BINARY: return new MaxBytes(CompareOperator.GT);
          case POINT: return new MaxPoint(CompareOperator.GT);
          case SHAPE: return new MaxShape(CompareOperator.GT);
          default: throw new UnsupportedOperationException();
        }
      // DISTINCT never throws. The seven numeric, boolean and date types use the number-based set.
      // Every other type, including DECIMAL, STRING, BINARY, POINT and SHAPE, falls to the general
      // Distinct, which also keeps the scale.
      case DISTINCT:
        switch(type) {
          case INTEGER: return new DistinctNumeric(context, type);
          case LONG: return new DistinctNumeric(context, type);
          case FLOAT: return new DistinctNumeric(context, type);
          case DOUBLE: return new DistinctNumeric(context, type);
          case MONEY: return new DistinctNumeric(context, type);
          case BOOLEAN: return new DistinctNumeric(context, type);
          case DATE: return new DistinctNumeric(context, type);
          default: return new Distinct(context, type, scale);
        }
      // COUNT accepts every input type, because Count counts values without reading them.
      case COUNT:
        return new Count();
      // Plain numeric types share Mean; MONEY and DECIMAL have their own classes, and only the
      // decimal one takes the scale.
      case AVG:
        switch(type) {
          case INTEGER: return new Mean();
          case LONG: return new Mean();
          case FLOAT: return new Mean();
          case DOUBLE: return new Mean();
          case MONEY: return new MeanMoney();
          case DECIMAL: return new MeanDecimal(scale);
          default: throw new UnsupportedOperationException();
        }
      // VAR_SAMP and STDEV pass 1L, while VAR_POP and STDEVP pass 0L; that constructor argument is
      // the only difference between the paired methods.
      case VAR_SAMP:
        switch(type) {
          case INTEGER: return new Variance(1L);
          case LONG: return new Variance(1L);
          case FLOAT: return new Variance(1L);
          case DOUBLE: return new Variance(1L);
          case MONEY: return new Variance(1L);
          case DECIMAL: return new Variance(1L);
          default: throw new UnsupportedOperationException();
        }
      case VAR_POP:
        switch(type) {
          case INTEGER: return new Variance(0L);
          case LONG: return new Variance(0L);
          case FLOAT: return new Variance(0L);
          case DOUBLE: return new Variance(0L);
          case MONEY: return new Variance(0L);
          case DECIMAL: return new Variance(0L);
          default: throw new UnsupportedOperationException();
        }
      case STDEV:
        switch(type) {
          case INTEGER: return new StandardDeviation(1L);
          case LONG: return new StandardDeviation(1L);
          case FLOAT: return new StandardDeviation(1L);
          case DOUBLE: return new StandardDeviation(1L);
          case MONEY: return new StandardDeviation(1L);
          case DECIMAL: return new StandardDeviation(1L);
          default: throw new UnsupportedOperationException();
        }
      case STDEVP:
        switch(type) {
          case INTEGER: return new StandardDeviation(0L);
          case LONG: return new StandardDeviation(0L);
          case FLOAT: return new StandardDeviation(0L);
          case DOUBLE: return new StandardDeviation(0L);
          case MONEY: return new StandardDeviation(0L);
          case DECIMAL: return new StandardDeviation(0L);
          default: throw new UnsupportedOperationException();
        }
      // INTEGER and LONG both go to SumInteger, and FLOAT and DOUBLE to SumFloat, so a sum keeps
      // the integer or floating kind of its input.
      case SUM:
        switch(type) {
          case INTEGER: return new SumInteger();
          case LONG: return new SumInteger();
          case FLOAT: return new SumFloat();
          case DOUBLE: return new SumFloat();
          case MONEY: return new SumMoney();
          case DECIMAL: return new SumDecimal(scale);
          default: throw new UnsupportedOperationException();
        }
      default:
        throw new UnsupportedOperationException();
    }
  }
}
