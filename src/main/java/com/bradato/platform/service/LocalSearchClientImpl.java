package com.bradato.platform.service;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;

/**
 * The {@link SearchClient} used on the node that runs the search service: queries go to its query
 * receiver through the node transport.
 */
public class LocalSearchClientImpl implements SearchClient {

    /**
     * No service instance, so sends go through the node transport without credentials.
     */
    private final ReceiverClient client = ReceiverClient.of(null, null, RemoteSearchClientFactory.RECEIVER);

    @Override
    public QueryResponse search(QueryRequest request) throws BradatoException {
        // The reply is turned into a response by RemoteSearchClientFactory, the same way as for
        // another node.
        return RemoteSearchClientFactory.toResponse(client.send(request), client);
    }
}
