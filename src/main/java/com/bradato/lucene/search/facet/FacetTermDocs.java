/*
 * Stores, for each term id, the documents holding it in data from offsets[termId] up to
 * offsets[termId+1]. A filtered copy sums each document's value count from the DocIdList. numDocs
 * also counts documents not yet in the shared blacklist and records the term's total.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.DocIdList;

import org.apache.lucene.util.FixedBitSet;

public final class FacetTermDocs extends FacetDocs {


  private final DocIdList filter;
  private final int[] offsets;
  private final int[] data;

  public FacetTermDocs(int[] offsets, int[] data) {
    this(offsets,data,null);
  }

  private FacetTermDocs(int[] offsets, int[] data, DocIdList filter) {
    this.offsets = offsets;
    this.data = data;
    this.filter = filter;
  }

  @Override
  public FacetDocs filter(DocIdList filter) {
    return new FacetTermDocs(offsets,data,filter);
  }


  @Override
  public long numValues(int termId) {
    int start = offsets[termId];
    // end is the last index, not one past it; with offsets {0,3}, term 0 sums data[0], data[1] and
    // data[2]. The first read is unconditional, so each term is expected to list at least one
    // document.
    int end = offsets[termId+1]-1;
    if ( end == start ) {
      return filter.numValues(data[start]);
    } else {
      long count = filter.numValues(data[start]);
      do {
        count += filter.numValues(data[++start]);
      } while(start < end);
      return count;
    }
  }

  @Override
  public long numDocs(FixedBitSet blacklist, int termId, FacetTerms terms) {
    
    int end = offsets[termId+1];
    long numValues = 0;
    long numDocs = 0;

    for(int i = offsets[termId]; i < end; i++) {
      
      int doc = data[i];
      int count = filter.numValues(doc);
      if ( count <= 0 ) continue;
      
      numValues+= count;
      if ( ! blacklist.get(doc) ) {
        numDocs++;
        blacklist.set(doc);
      }
    }
    
    if ( numValues != 0L )  {
      terms.addStatistics(termId, numValues);
    }
    
    return numDocs;
  }

}
