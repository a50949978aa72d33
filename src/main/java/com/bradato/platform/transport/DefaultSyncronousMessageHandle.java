/*
 * Wraps a received request message for the transport's receive calls; handleReplyMessage does
 * nothing, so replies passed to it are ignored.
 */
package com.bradato.platform.transport;

import com.bradato.bus.transport.SyncronousMessageHandle;
import com.bradato.sdk.esb.PlatformMessage;

public class DefaultSyncronousMessageHandle implements SyncronousMessageHandle {

    private PlatformMessage request = null;
    
    public DefaultSyncronousMessageHandle(PlatformMessage requestMessage) {
        this.request = requestMessage;
    }
    
    public PlatformMessage getRequestMessage() {
        return request;
    }

    public void handleReplyMessage(PlatformMessage msg) {
    }

}
