/*
 * Callback that fills a SearchDocs result from a searcher and query weight.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.search.query.BradatoWeight;

import java.io.IOException;

public interface SearchDocsCollector {
  void collect(QuerySearcher search, BradatoWeight weight, SearchDocs docs) throws IOException;
}
