package com.bradato.bus.transport;

import com.bradato.sdk.TransportException;
import com.bradato.sdk.esb.PlatformMessage;

import java.net.URI;

/**
 * Takes the messages that a {@link SelfManagedTransport} receives into the bus.
 */
public interface MessageEmitter {

    /**
     * @param msg the message received
     * @param synchronous true if the sender waits for the reply
     * @param srcUri the endpoint the message was received on
     * @return the reply, or null
     */
    PlatformMessage emit(PlatformMessage msg, boolean synchronous, URI srcUri) throws TransportException;
}
