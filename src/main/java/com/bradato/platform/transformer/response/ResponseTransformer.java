package com.bradato.platform.transformer.response;

import com.bradato.platform.transformer.Transformer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocumentList;

/**
 * A stage of a response workflow that works on the results of a query.
 */
public interface ResponseTransformer extends Transformer {

  /** Works on the response as a whole (counts, facets, feedback...). */
  void processResponseInfo(QueryResponse info) throws BradatoException;

  /** Works on the documents of the response. */
  void processResponseDocuments(QueryResponse info, SearchDocumentList documents) throws BradatoException;
}
