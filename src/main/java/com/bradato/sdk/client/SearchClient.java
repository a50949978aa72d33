/*
 * Defines a single search call that turns a query request into its response, failing with
 * BradatoException.
 */
package com.bradato.sdk.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;

/**
 * Runs queries.
 */
public interface SearchClient {

    QueryResponse search(QueryRequest request) throws BradatoException;
}
