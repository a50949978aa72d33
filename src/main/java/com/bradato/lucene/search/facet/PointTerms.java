/*
 * Holds one segment's facet terms as Point objects in an array, filled by add in arrival order
 * with maxTerm marking the last slot used. Each term is decoded from its bytes at the term's
 * offset. terms(request) ignores the request and returns a view sharing that array, with no
 * statistics collector. Comparison either goes through pointTerm after seek, or by index through
 * PointTermComparator, and both defer to Point.compareTo.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.BinaryUtils;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.TermFacetBucket;

import org.apache.lucene.util.BytesRef;

public final class PointTerms extends FacetTerms {
  private static final PointTermComparator CMP = new PointTermComparator();
  
  private final Point[] terms;
  private int maxTerm = -1;
  
  public PointTerms(Resources malloc, int count) {
    this.terms = malloc.newArray(Point.class, count);
  }
  
  /**
   * Copies maxTerm by value, so the view does not see terms added to the base after it was made.
   */
  private PointTerms(PointTerms base) {
    this.terms = base.terms;
    this.maxTerm = base.maxTerm;
  }

  @Override
  public FacetTerms terms(FacetRequest request) {
    return new PointTerms(this);
  }

  @Override
  public int capacity() {
    return terms.length;
  }

  @Override
  public int maxTerm() {
    return this.maxTerm;
  }
  
  @Override
  public void seek(int termId) {
    this.pointTerm = terms[termId];
  }

  @Override
  public int compareTo(FacetTerms o) {
    // Needs seek on both sides first, so that pointTerm is set.
    return this.pointTerm.compareTo(o.pointTerm);
  }

  @Override
  public void add(BytesRef term) {
    // Increments before storing, so the first point goes to slot 0; more adds than capacity()
    // overflow the array.
    this.maxTerm++;
    terms[maxTerm] = decode(term);
  }

  @Override
  public Point decode(BytesRef term) {
    return BinaryUtils.decodePoint(term.bytes, term.offset);
  }
  
  @Override
  public Point get(int index) {
    return terms[index];
  }

  @Override
  public TermFacetBucket getBucket(BytesRef term, long count) {
    return new TermFacetBucket(decode(term), count);
  }
  
  @Override
  public TermFacetBucket getBucket(int index, long count) {
    return new TermFacetBucket(get(index), count);
  }

  @Override
  public TermComparator getComparator() {
    return CMP;
  }
  
  private static final class PointTermComparator implements TermComparator<PointTerms> {
    @Override
    public int compare(PointTerms left, int leftIndex, PointTerms right, int rightIndex) {
      // Order comes from Point.compareTo, so equal points compare as 0.
      return left.terms[leftIndex].compareTo(right.terms[rightIndex]);
    }
  }
}
