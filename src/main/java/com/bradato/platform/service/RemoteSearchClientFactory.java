/*
 * Gives callers a SearchClient whose searches go as messages to a service instance's query
 * receiver, through a ReceiverClient built from that instance and its auth params. Each reply
 * passes through toResponse, which returns a QueryResponse and turns any other reply into a search
 * failure.
 */
package com.bradato.platform.service;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.error.SearchClientError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.service.AbstractClientApiFactory;
import com.bradato.service.AuthParams;

/**
 * Builds the {@link SearchClient} of a node's search service: it sends queries to the node's
 * query receiver ({@link QueryReceiverService}).
 */
public class RemoteSearchClientFactory extends AbstractClientApiFactory<SearchClient> {

    /** The receiver the query receiver service takes queries on. */
    static final String RECEIVER = "queryReceiver";

    @Override
    public SearchClient getApi(Class<SearchClient> clazz) {
        // One client, built when getApi runs, serves every search made through the returned api.
        final ReceiverClient client = ReceiverClient.of(getServiceInstance(), getParams(AuthParams.class), RECEIVER);
        return new SearchClient() {
            @Override
            public QueryResponse search(QueryRequest request) throws BradatoException {
                return toResponse(client.send(request), client);
            }

            @Override
            public String toString() {
                return "SearchClient[" + client + "]";
            }
        };
    }

    /**
     * A null reply is reported as "nothing", any other by its class name; from only fills the
     * message.
     */
    static QueryResponse toResponse(PlatformMessage reply, Object from) throws BradatoException {
        if (reply instanceof QueryResponse) {
            return (QueryResponse) reply;
        }
        throw new BradatoException(SearchClientError.SEARCH_FAILED, "The search service %s answered %s instead of a query response", from,
                reply == null ? "nothing" : reply.getClass().getName());
    }
}
