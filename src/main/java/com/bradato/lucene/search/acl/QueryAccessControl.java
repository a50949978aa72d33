/*
 * Filters each segment's scorer down to the documents a query matches. resolve fetches the
 * matching documents from the searcher once. scorer then intersects the weight's scorer with that
 * segment's document list.
 */
package com.bradato.lucene.search.acl;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.filter.FilterDocs;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.util.DocIdList;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * {@link AccessControlContext} that restricts its input to the documents
 * matched by a query.
 */
public class QueryAccessControl extends AccessControlContext {
  private final BradatoQuery query;

  private FilterDocs filterDocs;

  public QueryAccessControl(BradatoQuery query) {
    this.query = query;
  }

  @Override
  public void resolve(BradatoSearcher searcher) throws IOException {
    // Fetched lazily and only once, so resolve must precede scorer.
    if(this.filterDocs == null) {
      this.filterDocs = searcher.getFilterDocs(this.query);
    }
  }
  @Override
  public final Scorer scorer(BradatoWeight weight, LeafReaderContext segment, Bits acceptDocs) throws IOException {
    Scorer scorer = weight.scorer(segment, acceptDocs);
    if(scorer != null) {
      DocIdList bits = this.filterDocs.bits(segment);
      // Null bits mean the segment has no permitted documents, so the segment is skipped by
      // returning null.
      return bits != null ? bits.filter(scorer) : null;
    }
    return null;
  }

}
