/*
 * Wraps a weight's per-segment scorer with an access check. resolve prepares any per-search state
 * before scorers are requested. cacheable reports whether results can be cached, and defaults to
 * no.
 */
package com.bradato.lucene.search.acl;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.query.BradatoWeight;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.SearchUtils;
import org.apache.lucene.util.Bits;

public abstract class AccessControlContext {
  public boolean cacheable() {
    return false;
  }
 
  public abstract void resolve(BradatoSearcher searcher) throws IOException;
  public abstract Scorer scorer(BradatoWeight weight, LeafReaderContext context, Bits acceptDocs) throws IOException;

  /**
   * The default bulk path builds the checked scorer through scorer and adapts it, so a subclass
   * only has to override scorer.
   */
  public BulkScorer bulkScorer(BradatoWeight weight, LeafReaderContext context, Bits acceptDocs) throws IOException {
    return SearchUtils.bulkScorer(scorer(weight, context, acceptDocs));
  }
}
