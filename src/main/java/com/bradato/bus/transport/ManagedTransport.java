package com.bradato.bus.transport;

import com.bradato.sdk.TransportException;

/**
 * A transport whose receivers are queues that the bus polls for messages.
 */
public interface ManagedTransport<S, R> extends Transport<S, R> {

    /** Waits for the next message of the receiver; null if the receiver is shutting down. */
    SyncronousMessageHandle receiveMessage(R receiver) throws TransportException;

    /**
     * Waits up to the timeout for the next message of the receiver.
     *
     * @return the message, null if none came in time or the receiver is shutting down
     */
    SyncronousMessageHandle receiveMessage(R receiver, long timeout) throws TransportException;
}
