package com.bradato.platform.service;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.service.AbstractClientApiFactory;
import com.bradato.service.AuthParams;
import com.bradato.service.IngestApi;

/**
 * Builds the {@link IngestApi} of a node's ingestion service: it hands messages to the node's
 * document receiver ({@link IngestService}), which checks, audits and dispatches them.
 */
public class RemoteIngestApiFactory extends AbstractClientApiFactory<IngestApi> {

    /** The receiver the ingest service takes messages on. */
    static final String RECEIVER = "documentReceiver";

    @Override
    public IngestApi getApi(Class<IngestApi> clazz) {
        // The client is built once per getApi call, so every message sent through the returned api
        // goes to the service instance resolved here.
        final ReceiverClient client = ReceiverClient.of(getServiceInstance(), getParams(AuthParams.class), RECEIVER);
        return new IngestApi() {
            @Override
            public void sendMessage(PlatformMessage message) throws BradatoException {
                // Any reply from the receiver is dropped; only a thrown BradatoException reaches
                // the caller.
                client.send(message);
            }

            @Override
            public String toString() {
                return "IngestApi[" + client + "]";
            }
        };
    }
}
