/*
 * Per-field store that a DocIdList filter turns into per-term value counts and
 * blacklist-deduplicated document counts.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.DocIdList;

import org.apache.lucene.util.FixedBitSet;

public abstract class FacetDocs  {

  public abstract long numValues(int termId);
  
  public abstract long numDocs(FixedBitSet blacklist, int termId, FacetTerms terms);
  
  public abstract FacetDocs filter(DocIdList filter);
}
