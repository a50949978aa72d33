/*
 * Pass-through access control that forwards scorer and bulk-scorer requests straight to the
 * weight. It reports itself cacheable, and a single shared instance is used through getInstance.
 */
package com.bradato.lucene.search.acl;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.query.BradatoWeight;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * {@link AccessControlContext} for the default access controlled context. It simply
 * passes its input to the output.
 */
public final class NullAccessControl extends AccessControlContext {
  private static final NullAccessControl INSTANCE = new NullAccessControl();
  
  private NullAccessControl() {}


  @Override
  public boolean cacheable() {
    return true;
  }

  @Override
  public void resolve(BradatoSearcher searcher) throws IOException {}
  
  @Override
  public Scorer scorer(BradatoWeight weight, LeafReaderContext segment, Bits acceptDocs) throws IOException {
    return weight.scorer(segment, acceptDocs);
  }

  @Override
  public BulkScorer bulkScorer(BradatoWeight weight, LeafReaderContext segment, Bits acceptDocs) throws IOException {
    // Delegates directly instead of adapting scorer, so the weight keeps its own bulk-scoring
    // path.
    return weight.bulkScorer(segment, acceptDocs);
  }
  
  /**
   * Returns the singleton instance of {@link NullAccessControl}.
   */
  public static NullAccessControl getInstance() {
    return INSTANCE;
  }
}
