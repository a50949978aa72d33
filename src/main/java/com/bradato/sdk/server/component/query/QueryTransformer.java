package com.bradato.sdk.server.component.query;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.server.component.Stage;

import java.util.List;

/**
 * A query workflow stage that changes queries before they are run.
 */
public interface QueryTransformer extends Stage {

    /**
     * @return feedback to add to the response, or null
     */
    List<QueryFeedback> processQuery(QueryRequest query) throws BradatoException;
}
