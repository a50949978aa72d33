/*
 * Computes a running variance of numeric inputs with Welford's single-pass update, turning every
 * input type into a double first. Count, mean and the sum of squared deviations live in fields.
 * The flush to a collector divides by count minus the adjustment, and a subclass may post-process
 * that result through apply. Partial states are exchanged as count, sum and sum of squares, and
 * merged back into the running form.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

class Variance extends Aggregate {
  /**
   * Subtracted from count in the denominator: 0 gives the population variance and 1 the sample
   * variance.
   */
  private final long adjust;
  private long count = 0;
  private double mean = 0;
  /**
   * Holds the sum of squared deviations from the mean, not yet divided; flush does the division.
   */
  private double variance = 0;

  /**
   * Creates a new variance aggregate.
   *
   * @param adjust the adjustment to the denominator
   */
  public Variance(long adjust) {
    this.adjust = adjust;
  }

  @Override
  public final FieldType getType() {
    return FieldType.DOUBLE;
  }

  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    if (count != 0) {
      // When count equals the adjustment the denominator would be zero, so 0 is emitted instead;
      // with no values at all nothing is emitted.
      if (count == adjust) {
        sink.addDouble(sinkId, 0);
      } else {
        sink.addDouble(sinkId, apply(variance / (count - adjust)));
      }
    }
  }

  @Override
  public void reset() {
    count = 0;
    mean = 0;
    variance = 0;
  }

  @Override
  public void flush(DataOutput output) throws IOException {
    output.writeVLong(count);
    // Sends sum and sum of squares rather than mean and deviation so that states merge by plain
    // addition in addState; the local state is left as it is.
    output.writeLong(Double.doubleToLongBits(mean * count));
    output.writeLong(Double.doubleToLongBits(variance + count * mean * mean));
  }

  @Override
  public void addState(DataInput input) throws IOException {
    double sum = mean * count;
    double sumOfSquares = variance + count * mean * mean;

    count += input.readVLong();
    sum += Double.longBitsToDouble(input.readLong());
    sumOfSquares += Double.longBitsToDouble(input.readLong());

    // A merged count of zero would divide by zero, so the previous mean and deviation sum are
    // kept.
    if (count == 0) {
      return;
    }

    // With states holding 2 and 4 merged, sum 6 and squares 20 give mean 3 and deviation sum 20 -
    // 2*9 = 2.
    mean = sum / count;
    variance = sumOfSquares - count * mean * mean;

  }

  @Override
  public final void addInteger(int i, int value) {
    increment(value - mean);
  }

  @Override
  public final void addLong(int i, long value) {
    increment(value - mean);
  }

  @Override
  public final void addFloat(int i, float value) {
    increment(value - mean);
  }

  @Override
  public final void addDouble(int i, double value) {
    increment(value - mean);
  }

  @Override
  public final void addMoney(int i, long value) {
    increment(MoneyUtils.toDouble(value) - mean);
  }

  @Override
  public final void addDecimal(int i, BigDecimal value) {
    increment(value.doubleValue() - mean);
  }

  /**
   * Welford step: for inputs 2 then 4, the second call has dev 2, count 2 and nDev 1, so mean
   * becomes 3 and the deviation sum grows by 1*2*1 = 2.
   */
  private void increment(double dev) {
    count++;
    double nDev = dev / count;
    mean += nDev;
    variance += (count - 1) * dev * nDev;
  }

  /**
   * Applies the final processing to the aggregated value before flushing.
   *
   * @param variance the non-finalized variance
   * @return the finalized variance
   */
  protected double apply(double variance) {
    return variance;
  }
}
