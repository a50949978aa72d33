/*
 * Maps each term id to the single document holding it. A filtered copy asks its DocIdList how many
 * values that document has, and numDocs also counts the document once against a shared blacklist
 * and records the term's value total.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.DocIdList;

import org.apache.lucene.util.FixedBitSet;

public final class FacetDocVector extends FacetDocs  {


  private final DocIdList filter;
  private final int[] docs;

  public FacetDocVector(int[] docs) {
    this(docs,null);
  }

  private FacetDocVector(int[] docs, DocIdList filter) {
    this.docs = docs;
    this.filter = filter;
  }

  @Override
  public FacetDocs filter(DocIdList filter) {
    return new FacetDocVector(docs,filter);
  }


  @Override
  public long numValues(int termId) {
    int doc = docs[termId];
    return filter.numValues(doc);    
  }

  @Override
  public long numDocs(FixedBitSet blacklist, int termId, FacetTerms terms) {
    int doc = docs[termId];
    int count = filter.numValues(doc);
    long numDocs = 0L;
    long numValues = 0L;
    
    if ( count > 0 ) {
      numValues+= count;
      
      if ( ! blacklist.get(doc) ) {
        numDocs++;
        // Setting the bit stops a later term on the same document from counting it again.
        blacklist.set(doc);
      }
    }
    
    if ( numValues != 0L ) {
      terms.addStatistics(termId, numValues);
    }
    
    return numDocs;
  }

}
