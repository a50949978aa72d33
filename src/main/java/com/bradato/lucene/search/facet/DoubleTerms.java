/*
 * Holds a facet field's term values as decoded doubles in an array filled in call order, and turns
 * them or encoded terms into buckets, statistics and range positions. Range bounds may be numbers,
 * dates or null, and a null bound becomes an infinity. Per-request copies share the value array
 * with the base.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;
import com.bradato.sdk.search.facet.TermFacetBucket;
import com.bradato.util.ObjectUtils;

import java.util.Date;

import org.apache.lucene.util.BytesRef;

public final class DoubleTerms extends FacetTerms {

  private static final DoubleTermComparator CMP = new DoubleTermComparator();

  /**
   * Slots 0 through maxTerm hold values; later slots are unused capacity.
   */
  private final double[] terms;

  /**
   * Index of the last filled slot; -1 means empty.
   */
  private int maxTerm = -1;

  public DoubleTerms(Resources malloc, int count) {
    this.terms = malloc.newDoubleArray(count);
  }

  /**
   * Shares the value array but copies maxTerm at this moment, so values added to the base later
   * stay outside the copy.
   */
  private DoubleTerms(DoubleTerms base) {
    this.terms = base.terms;
    this.maxTerm = base.maxTerm;
  }

  public int capacity() {
    return terms.length;
  }
  
  public int maxTerm() {
    return maxTerm;
  }
  
  public void seek(int termId) {
    // Sets the inherited doubleTerm that compareTo reads.
    doubleTerm = terms[termId];
  }
  
  public int compareTo(FacetTerms o) {
    return Double.compare(doubleTerm, o.doubleTerm);
  }
  
  /**
   * Decodes the double value encoded in the given term.
   */
  public Double decode(BytesRef term) {
    return NumberUtils.decodeDouble(term);
  }

  public DoubleTerms terms(FacetRequest request) {
    return new DoubleTerms(this);
  }

  /**
   * Fills the next slot; once the capacity is reached the array index fails.
   */
  public void add(BytesRef term) {
    maxTerm++;
    this.terms[maxTerm] = NumberUtils.decodeDouble(term);
  }

  public Double get(int index) {
    return terms[index];
  }

  protected void addStatistics(int index, long count) {
    super.addDoubleStatistics(terms[index], count);
  }
  
  protected void addStatistics(BytesRef field, long count) {
    super.addDoubleStatistics(NumberUtils.decodeDouble(field), count);
  }

  public FacetStatistics getStatistics() {
    return super.getDoubleStatistics();
  }

  @Override
  public boolean supportsRange() {
    return true;
  }
  
  /**
   * A Date becomes its epoch milliseconds, and a missing bound takes the given infinity, so a
   * range with no minimum starts at negative infinity.
   */
  private static double parseValue(Object value,double defaultValue) {
    if(value instanceof Number) {
      return ((Number)value).doubleValue();
    } else if(value instanceof Date) {
      return ((Date)value).getTime();
    } else if(value==null) {
      return defaultValue;
    } else {
      throw new IllegalArgumentException("Illegal Range Value: " + value);
    }
  }

  public final TermFacetBucket getBucket(BytesRef term, long count) {
    return new TermFacetBucket(Double.valueOf(NumberUtils.decodeDouble(term)),count);
  }

  public final TermFacetBucket getBucket(int index, long count) {
    return new TermFacetBucket(Double.valueOf(terms[index]),count);
  }

  public RangeFacetBucket getBucket(FacetRange range, long count) {
    return new RangeFacetBucket(range, count);
  }

  public BytesRef getStartTerm(FacetRange range) {
    return NumberUtils.encodeDouble(parseValue(range.getMinValue(),Double.NEGATIVE_INFINITY));
  }

  public BytesRef getEndTerm(FacetRange range) {
    return NumberUtils.encodeDouble(parseValue(range.getMaxValue(),Double.POSITIVE_INFINITY));
  }

  public int seekStart(FacetRange range) {
    // Binary search only yields meaningful positions when add received terms in ascending order.
    return ObjectUtils.binarySearch(terms, parseValue(range.getMinValue(),Double.NEGATIVE_INFINITY), 0, maxTerm, 0);
  }

  public int seekEnd(FacetRange range, int start) {
    // Capped at maxTerm+1, one past the last filled slot.
    return Math.min(maxTerm+1, ObjectUtils.binarySearch(terms, parseValue(range.getMaxValue(),Double.POSITIVE_INFINITY), start, maxTerm, 0));
  }

  @Override
  public TermComparator getComparator() {
    return CMP;
  }

  private final static class DoubleTermComparator implements TermComparator<DoubleTerms> {

    public int compare(DoubleTerms left, int leftIndex, DoubleTerms right, int rightIndex) {
      return Double.compare(left.terms[leftIndex], right.terms[rightIndex]);
    }

  }
}
