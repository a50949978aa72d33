package com.bradato.platform.engine.query;

import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.util.BradatoLogger;

/**
 * The ResultSet class abstracts collection for various field collapsing algorithms. An implementation
 * synchronously dispatches doc requests with the local search session and then collects the data back
 * from the query channel.
 * 
 */
abstract class ResultSet {

    protected static final BradatoLogger log = BradatoLogger.getLogger(ResultSet.class);

    
    public abstract void dispatch(QueryChannel[] channels);
    public abstract SearchDocumentList collect(QueryChannel[] channels);

}
