package com.bradato.sdk.server.component.query;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.server.component.Stage;

/**
 * A query workflow stage that changes responses after the query ran.
 */
public interface ResponseTransformer extends Stage {

    /** Changes the response as a whole (facets, counts, feedback). */
    void processResponseInfo(QueryResponse info) throws BradatoException;

    /** Changes the documents of the response. */
    void processResponseDocuments(QueryResponse info, SearchDocumentList documents) throws BradatoException;
}
