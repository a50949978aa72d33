package com.bradato.lucene.document.math;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.fields.StandardScore;

import java.io.IOException;
import java.math.BigDecimal;

public class StandardScoreFactory extends UnaryFunctionFactory<StandardScore> {

  @Override
  protected UnaryFunction createFunction(DocumentContext context, StandardScore input, DataType.Aware arg) throws IOException {
    // Every numeric type is accepted and produces a DOUBLE z-score; other types are reported as
    // unsupported.
    switch (arg.getType()) {
      case MONEY              : return zscore(input);
      case DECIMAL            : return zscore(input);
      case DOUBLE             : return zscore(input);
      case FLOAT              : return zscore(input);
      case LONG               : return zscore(input);
      case INTEGER            : return zscore(input);
      default:
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION,
          "Expression '%s' does not support argument of type '%s'", input, arg.getType());
    }
  }

  private static UnaryFunction zscore(StandardScore input) {
    // A zero standard deviation would make every score infinite or NaN, so a function that always
    // emits 0.0 is used instead.
    if (input.getStandardDeviation() == 0) {
      return new ZeroScoreFunction();
    } else {
      return new StandardScoreFunction(input.getMean(), input.getStandardDeviation());
    }
  }

  /**
   * Routes every numeric type through addDouble, so a subclass only needs to override addDouble to
   * change the result.
   */
  private static class ZeroScoreFunction extends UnaryFunction {

    @Override
    public FieldType getType() {
      return FieldType.DOUBLE;
    }

    @Override
    public void addDouble(int index, double value) throws IOException {
      sink.addDouble(sinkId, 0.0);
    }

    @Override
    public void addFloat(int index, float value) throws IOException {
      addDouble(index, (double) value);
    }

    @Override
    public void addInteger(int index, int value) throws IOException {
      addDouble(index, (double) value);
    }

    @Override
    public void addLong(int index, long value) throws IOException {
      addDouble(index, (double) value);
    }

    @Override
    public void addMoney(int index, long value) throws IOException {
      addDouble(index, MoneyUtils.toDouble(value));
    }

    @Override
    public void addDecimal(int index, BigDecimal value) throws IOException {
      addDouble(index, value.doubleValue());
    }
  }

  /**
   * Inherits the conversions to double and overrides only the scoring step; for example mean 10,
   * stdev 2 and value 14 give 2.0.
   */
  private static final class StandardScoreFunction extends ZeroScoreFunction {
    private final double mean;
    private final double stdev;

    public StandardScoreFunction(double mean, double stdev) {
      this.mean = mean;
      this.stdev = stdev;
    }

    @Override
    public void addDouble(int index, double value) throws IOException {
      sink.addDouble(sinkId, ((value - mean) / stdev));
    }
  }
}
