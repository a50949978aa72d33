package com.bradato.lucene.util;

import java.math.BigInteger;

/**
 * A simple statistics class for tracking the count and mean of numeric values using a {@code BigInteger} sum.
 *
 */
public final class BigIntegerStatistics extends IntegerStatistics {
  private BigInteger sum=BigInteger.ZERO;
  private long count=0;
  /* (non-Javadoc)
   * @see com.bradato.lucene.util.IntegerStatistics#clear()
   */
  @Override
  public void clear() {
    this.sum=BigInteger.ZERO;
    this.count=0;
  }
  /* (non-Javadoc)
   * @see com.bradato.lucene.util.IntegerStatistics#add(long)
   */
  @Override
  public void add(long value) {
    // The sum is kept as a BigInteger, so adding many large longs cannot overflow before mean() is
    // computed.
    this.sum = this.sum.add(BigInteger.valueOf(value));
    ++this.count;
  }
  /* (non-Javadoc)
   * @see com.bradato.lucene.util.IntegerStatistics#count()
   */
  @Override
  public long count() {
    return this.count;
  }
  /* (non-Javadoc)
   * @see com.bradato.lucene.util.IntegerStatistics#mean()
   */
  @Override
  public long mean() {
    // This truncates toward zero. If nothing was added (count 0), BigInteger.divide throws
    // ArithmeticException.
    return this.sum.divide(BigInteger.valueOf(this.count)).longValue();
  }
}
