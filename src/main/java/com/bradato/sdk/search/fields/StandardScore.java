/*
 * Wraps one child expression with a fixed mean and standard deviation and reports DOUBLE; for a
 * value of 14 with mean 10 and deviation 2, the score is (14 - 10) / 2 = 2.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The standard score of each value: how many standard deviations it lies above the mean. Written
 * STANDARDSCORE(expr, mean, standardDeviation).
 */
public class StandardScore extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private final double mean;
  private final double standardDeviation;

  public StandardScore(FieldExpression expression, double mean, double standardDeviation) {
    super(expression);
    this.mean = mean;
    this.standardDeviation = standardDeviation;
  }

  public double getMean() {
    return mean;
  }

  public double getStandardDeviation() {
    return standardDeviation;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.DOUBLE;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "STANDARDSCORE", expression);
    // StringBuilder.append(double) uses Double.toString, so 0.5 is written as 0.5 and 0.00001 as
    // 1.0E-5.
    buffer.append(", ").append(mean).append(", ").append(standardDeviation).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    StandardScore o = (StandardScore) other;
    // Double.compare keeps 0.0 and -0.0 apart and treats NaN as equal to itself.
    return Double.compare(mean, o.mean) == 0 && Double.compare(standardDeviation, o.standardDeviation) == 0;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(mean, standardDeviation);
  }
}
