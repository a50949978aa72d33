package com.bradato.bus.transport;

import com.bradato.sdk.esb.PlatformMessage;

/**
 * A message taken from a {@link ManagedTransport} receiver, through which the reply goes back to
 * a sender that waits for it.
 */
public interface SyncronousMessageHandle {

    PlatformMessage getRequestMessage();

    /**
     * Sends the reply back to the sender waiting on this request.
     */
    void handleReplyMessage(PlatformMessage msg);
}
