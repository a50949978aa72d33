/*
 * Counts term values for filtered documents where each document holds exactly one term, whose id
 * is stored as terms[doc]. filter builds a counting copy sharing the vector and bit set, then
 * hands it to the DocIdList, whose callbacks add freq to that term's tally; numDocs is
 * unsupported.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.DocIdList;

import org.apache.lucene.util.FixedBitSet;

public final class FacetTermVector extends FacetDocs implements DocIdList.BulkDocCollector {
  
  private final char terms[];
  /**
   * Null on the public constructor; only copies returned by filter hold tallies.
   */
  private final int[] counts;
  private final int termCount;
  private final FixedBitSet bits;
  private final DocIdList filter;
  
  
  public FacetTermVector(FixedBitSet bits, char[] terms, int termCount) {
    this.bits = bits;
    this.terms = terms;    
    this.termCount = termCount;
    this.counts = null;
    this.filter = null;
  }
  
  private FacetTermVector(FacetTermVector base, DocIdList filter) {
    this.terms = base.terms;
    this.termCount = base.termCount;
    this.counts = new int[base.termCount];
    this.bits = base.bits;
    this.filter = filter;
  }
  
  @Override
  public FacetDocs filter(DocIdList filter) {
    FacetTermVector result = new FacetTermVector(this,filter);
    long[] words = bits.getBits();
    filter.getBits(result, 0, words,0, words.length);
    return result;
  }
  
  @Override
  public void collect(final int doc, final int freq) {
    counts[terms[doc]]+=freq;
  }

  @Override
  public void collect(final int startDoc, final int endDoc, final int freq) {
    // endDoc is exclusive, so collect(2,5,1) adds 1 to the terms of documents 2, 3 and 4.
    for(int doc = startDoc; doc < endDoc; doc++) {
      counts[terms[doc]]+=freq;
    }
  }

  @Override
  public long numValues(final int termId) {
    return counts[termId];
  }


  @Override
  public long numDocs(FixedBitSet blacklist, int termId,
      FacetTerms terms) {
    throw new UnsupportedOperationException();
  }

}
