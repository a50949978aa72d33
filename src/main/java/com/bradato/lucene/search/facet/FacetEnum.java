/*
 * Walks one segment's facet terms, and merges several such walkers into one ascending list linked
 * through next, so equal terms from different segments fold their numValues together. heapify
 * pushes each non-null enum into the list in turn. pushDown advances an enum with next() and
 * reinserts it, or drops it once it is exhausted. Subclasses supply the advancing, the term
 * comparison through FacetTerms, and the facet output.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.search.facet.date.DateFacetBuckets;
import com.bradato.lucene.search.facet.date.DateFacetBuilder;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;

import java.io.IOException;

public abstract class FacetEnum implements FacetTermsSource {
  
  protected int segmentId;
  protected int termId;
  protected long numValues;
  protected FacetEnum next;
  protected final FacetTerms terms;
  
  public FacetEnum(FacetTerms terms) {
    this.terms = terms;
    this.segmentId = -1;
    this.termId = -1;
    this.numValues = 0;
    this.next = null;
  }
  
  public int termId() {
    return termId;
  }

  public abstract DateFacetBuckets facet(DateFacetBuilder facet) throws IOException;
  
  @Override
  public FacetTerms getTerms(int maxSlot) {
    return terms;
  }
  
  public abstract void addStatistics();
  public abstract boolean next() throws IOException;
  public abstract long numDocs(FacetRange term) throws IOException;
  public abstract void facet(FacetBuilder facet) throws IOException;
  public RangeFacetBucket getBucket(FacetRange range, long count) {
    throw new UnsupportedOperationException("Range Facets Not Supported");
  }
  
  public FacetStatistics getStatistics() { return null; }
  
  
  // build a heap from the array of enums
  protected final static FacetEnum heapify(FacetEnum[] segments) throws IOException {
    
    FacetEnum root = null;
    
    for(FacetEnum segment : segments) {
      if ( segment != null ) {
        segment.next = root;
        root = segment.pushDown();
      }
    }
    return root;
  }
  
  protected final FacetEnum pushDown() throws IOException {
    
    // An exhausted enum is left out, and the rest of the list is returned unchanged.
    if  ( next() ) {
      if ( next == null ) return this;
      
      //  0 = same term
      int cmp = terms.compareTo(next.terms);
      
      // On a tie, the values move to the enum already in the list and this one advances; its new
      // term is then placed by the walk below, which starts after the head.
      if ( cmp == 0 ) {
        next.numValues+=numValues;
        if ( ! next() ) return next;
      } else if ( cmp < 0 ) {
        return this;
      }
      
      FacetEnum result = next, c;
      // The list stays ascending, so this enum goes in front of the first larger term, or at the
      // tail when none is larger.
      for( c = next; c.next != null; c = c.next) {
        cmp = terms.compareTo(c.next.terms);
        if ( cmp == 0 ) {
          c.next.numValues+=numValues;
          if ( ! next() ) return result;
        } else if ( cmp < 0 ) {
          next = c.next;
          c.next = this;
          return result;
        }

      }
      
      c.next = this;
      next = null;
      return result;
    }
    
    return next;
  }
}
