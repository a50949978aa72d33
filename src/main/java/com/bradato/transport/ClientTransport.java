package com.bradato.transport;

import com.bradato.sdk.TransportException;
import com.bradato.sdk.esb.PlatformMessage;

import java.net.URI;

/**
 * The sending side of a transport: it sends messages to the endpoints (URIs) of its protocol
 * through senders it makes for them.
 *
 * @param <S> the sender type
 */
public interface ClientTransport<S> {

    /** @return the URI scheme the transport serves, such as "avm" or "http" */
    String getProtocol();

    /**
     * @param synchronous true if replies will be waited for
     * @return a sender for the endpoint
     */
    S createSender(URI uri, boolean synchronous) throws TransportException;

    /** @return the sender already made for the endpoint, or null */
    S getSender(URI uri) throws TransportException;

    /** Sends a message and waits for the reply, null if there is none. */
    PlatformMessage sendMessage(PlatformMessage msg, S sender) throws TransportException;

    /** Sends a message without waiting for it to be processed. */
    void dispatchMessage(PlatformMessage msg, S sender) throws TransportException;

    /**
     * Releases what createSender made for the endpoint; a transport may hold nothing for it.
     */
    void stopSender(S sender) throws TransportException;

    /** Sets the number of messages queued for an endpoint, where the transport queues them. */
    void setDefaultQueueSize(int size);

    /**
     * ClientTransportRegistry.resetTransports calls this and logs and ignores its failure.
     */
    void shutdown() throws TransportException;
}
