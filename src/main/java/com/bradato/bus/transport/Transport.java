package com.bradato.bus.transport;

import com.bradato.sdk.TransportException;
import com.bradato.transport.ClientTransport;

import java.net.URI;

/**
 * A transport of the bus: besides sending, it receives messages on the endpoints (URIs) of its
 * protocol that workflow stages listen on.
 *
 * @param <S> the sender type
 * @param <R> the receiver type
 */
public interface Transport<S, R> extends ClientTransport<S> {

    /** @return a receiver for the endpoint */
    R createReceiver(URI uri) throws TransportException;

    /** Makes a receiver ready to take messages. */
    void prepareReceiver(R receiver) throws TransportException;

    /**
     * Stops a receiver, so that it takes no more messages on its endpoint. It is the counterpart
     * of prepareReceiver.
     */
    void stopReceiver(R receiver) throws TransportException;
}
