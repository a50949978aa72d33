/*
 * Stores the money values of one segment's facet terms as longs in an array, filled through add in
 * the order terms arrive, with maxTerm marking the last slot used (-1 when empty). terms(request)
 * returns a view that shares that array but has its own statistics collector, either a shared
 * no-op one or a fresh accumulator when the request asks for statistics. Range lookups
 * binary-search the array, so they need the terms added in ascending order, and open range bounds
 * become the smallest or largest long.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;
import com.bradato.sdk.search.facet.TermFacetBucket;
import com.bradato.util.ObjectUtils;

import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

public final class MoneyTerms extends FacetTerms {
  /**
   * Stateless, so a single comparator instance serves every MoneyTerms.
   */
  private static final MoneyTermComparator CMP = new MoneyTermComparator();
  /**
   * Shared no-op collector: add ignores values and get returns null, so getStatistics is null
   * unless statistics were requested.
   */
  private static final MoneyStats NULL_STATS = new MoneyStats();
  
  private final long[] terms;
  private int maxTerm = -1;
  private final MoneyStats stats;
  
  public MoneyTerms(Resources malloc, int count) {
    this.terms = malloc.newLongArray(count);
    this.stats = NULL_STATS;
  }
  
  /**
   * The view shares the term array, but maxTerm is copied as it was at creation time, so terms
   * added to the base afterwards fall outside the view's maxTerm.
   */
  private MoneyTerms(MoneyTerms base, MoneyStats stats) {
    this.terms = base.terms;
    this.maxTerm = base.maxTerm;
    this.stats = stats;
  }
  
  @Override
  public int capacity() {
    return terms.length;
  }

  @Override
  public int maxTerm() {
    return maxTerm;
  }
  
  @Override
  public void seek(int termId) {
    this.longTerm = terms[termId];
  }
  
  @Override
  public int compareTo(FacetTerms o) {
    // Compares the longTerm values set by seek, so both sides need seek before this call.
    long value = this.longTerm;
    long otherValue = o.longTerm;
    return value < otherValue ? -1 : (value == otherValue ? 0 : 1);
  }

  @Override
  public BigDecimal decode(BytesRef term) {
    return MoneyUtils.toFacet(NumberUtils.decodeLong(term));
  }
  
  @Override
  public MoneyTerms terms(FacetRequest request) {
    if(request.isCalculateStatistics()) {
      return new MoneyTerms(this, new BigIntegerMoneyStats());
    } else {
      return new MoneyTerms(this, NULL_STATS);
    }
  }

  @Override
  public void add(BytesRef term) {
    // Increments first, so the first term lands in slot 0; adding past capacity() overflows the
    // array.
    this.maxTerm++;
    terms[maxTerm] = NumberUtils.decodeLong(term);
  }

  @Override
  public BigDecimal get(int index) {
    return MoneyUtils.toFacet(terms[index]);
  }
  
  @Override
  public boolean supportsRange() {
    return true;
  }

  @Override
  protected void addStatistics(int index, long count) {
    stats.add(terms[index], count);
  }
  
  @Override
  protected void addStatistics(BytesRef term, long count) {
    stats.add(NumberUtils.decodeLong(term), count);
  }

  @Override
  public FacetStatistics getStatistics() {
    return stats.get();
  }
  
  @Override
  public TermFacetBucket getBucket(BytesRef term, long count) {
    long value = NumberUtils.decodeLong(term);
    return new TermFacetBucket(MoneyUtils.toFacet(value), count);
  }
  
  @Override
  public TermFacetBucket getBucket(int index, long count) {
    long value = terms[index];
    return new TermFacetBucket(MoneyUtils.toFacet(value), count);
  }

  @Override
  public RangeFacetBucket getBucket(FacetRange range, long count) {
    return new RangeFacetBucket(range, count);
  }  
  
  private int binarySearch(Object value, int startIndex, int endIndex) {
    long term = MoneyUtils.toMoney(value);
    return ObjectUtils.binarySearch(terms, term, startIndex, endIndex, 0);
  }
  
  private BytesRef encode(Object value, long defaultValue) {
    // A null bound becomes the given extreme, so an open-ended range starts at Long.MIN_VALUE or
    // ends at Long.MAX_VALUE and covers every stored value on that side.
    long term = value != null ? MoneyUtils.toMoney(value) : defaultValue;
    return NumberUtils.encodeLong(term);
  }
  
  @Override
  public BytesRef getStartTerm(FacetRange range) {
    return encode(range.getMinValue(), Long.MIN_VALUE);
  }

  @Override
  public BytesRef getEndTerm(FacetRange range) {
    return encode(range.getMaxValue(), Long.MAX_VALUE);
  }

  @Override
  public int seekStart(FacetRange range) {
    Object value = range.getMinValue();
    // A missing minimum starts the range at the first term, index 0.
    return (value == null ? 0 : binarySearch(value, 0, maxTerm));
  }

  @Override
  public int seekEnd(FacetRange range, int start) {
    Object value = range.getMaxValue();
    // A missing maximum ends one past the last term, so with maxTerm 4 the end is 5; a search
    // result is also capped at that value.
    return (value == null ? (maxTerm + 1) : Math.min(maxTerm + 1, binarySearch(value, start, maxTerm)));
  }
  
  @Override
  public TermComparator getComparator() {
    return CMP;
  }
  
  private static final class MoneyTermComparator implements TermComparator<MoneyTerms> {
    @Override
    public int compare(MoneyTerms left, int leftIndex, MoneyTerms right, int rightIndex) {
      // Compares the stored longs by index directly, with no need for seek.
      return Long.compare(left.terms[leftIndex], right.terms[rightIndex]);
    }
  }
  
  private static class MoneyStats {
    public void add(long value, long count) {
      // NO OP
    }
    
    public FacetStatistics get() {
      return null;
    }
  }
  
  private static final class BigIntegerMoneyStats extends MoneyStats {
    private long totalCount = 0;
    /**
     * Starting at the opposite extremes lets the first add set both min and max; with no adds,
     * count stays 0 and these extremes are what get reports.
     */
    private long minValue = Long.MAX_VALUE;
    private long maxValue = Long.MIN_VALUE;    
    private double sum = 0;
    private double sumOfSquares = 0;
    
    private BigIntegerMoneyStats() {
      super();
    }
    
    @Override
    public void add(long value, long count) {
      this.totalCount += count;

      // A count of 0 still moves min and max, though it adds nothing to the count or the sums.
      if(value < minValue) {
        minValue = value;
      }
      if (value > maxValue) {
        maxValue = value;
      }

      double dvalue = MoneyUtils.toDouble(value);
      sum += dvalue * count;
      sumOfSquares += dvalue * dvalue * count;
    }
    
    @Override
    public FacetStatistics get() {
      FacetStatistics s = new FacetStatistics();
      s.setCount(totalCount);
      s.setMin(MoneyUtils.toDouble(minValue));
      s.setMax(MoneyUtils.toDouble(maxValue));
      s.setSum(sum);
      s.setSumOfSquares(sumOfSquares);
      return s;
    }
  }
}
