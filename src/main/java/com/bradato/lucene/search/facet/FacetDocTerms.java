/*
 * Counts term values for the documents a filter selects, where each document's term ids sit as
 * chars in data between offsets[doc] and offsets[doc+1]. filter builds a counting copy that shares
 * the term layout and bit set, then hands it to the DocIdList with the bit set's words. The
 * DocIdList calls back into collect, and numValues reads the tallies; numDocs is unsupported.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.DocIdList;

import org.apache.lucene.util.FixedBitSet;

public final class FacetDocTerms extends FacetDocs implements DocIdList.BulkDocCollector {

  private final int[] offsets;
  private final char[] data;
  
  /**
   * Per-term tallies, null on the public constructor, so only copies returned by filter can
   * collect or answer numValues.
   */
  private final int[] counts;
  private final int termCount;
  private final FixedBitSet bits;
  private final DocIdList filter;
  
  
  public FacetDocTerms(FixedBitSet bits, int[] offsets, char[] data, int termCount) {
    this.bits = bits;
    this.offsets = offsets;
    this.data = data;    
    this.termCount = termCount;
    this.counts = null;
    this.filter = null;
  }
  
  private FacetDocTerms(FacetDocTerms base, DocIdList filter) {
    this.offsets = base.offsets;
    this.data = base.data;
    this.termCount = base.termCount;
    this.counts = new int[base.termCount];
    this.bits = base.bits;
    this.filter = filter;
  }
  
  @Override
  public FacetDocs filter(DocIdList filter) {


    FacetDocTerms result = new FacetDocTerms(this,filter);
    long[] words = bits.getBits();
    filter.getBits(result,0, words, 0, words.length);
    return result;
  }
  
  @Override
  public void collect(int doc, int freq) {
    int offset = offsets[doc];
    int endOffset = offsets[doc+1];
    // The do-while reads data[offset] before testing, so each collected document is expected to
    // own at least one term.
    do {
      counts[data[offset]] += freq;
    } while(++offset != endOffset);
  }

  @Override
  public void collect(int startDoc, int endDoc, int freq) {
    // Runs of adjacent documents are contiguous, so offsets[startDoc] to offsets[endDoc] spans all
    // their terms; with offsets {0,2,3}, collect(0,2,1) adds 1 for data[0], data[1] and data[2].
    int offset = offsets[startDoc];
    int endOffset = offsets[endDoc];
    do {
      counts[data[offset]] += freq;
    } while(++offset != endOffset);
  }

  @Override
  public long numValues(int termId) {
    return counts[termId];
  }


  @Override
  public long numDocs(FixedBitSet blacklist, int termId,
      FacetTerms terms) {
    throw new UnsupportedOperationException();
  }

}
