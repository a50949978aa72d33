package com.bradato.app.config.global;

import com.bradato.sdk.esb.PlatformMessage;

import java.util.Map;

/**
 * Decides where each message sent to a distributed workflow goes.
 */
public interface Distributor {

    /**
     * @return the messages to send, keyed by the address each goes to
     */
    Map<String, PlatformMessage> route(PlatformMessage msg);

    /**
     * Called after sending a message failed.
     *
     * @param numFails how many times this message has failed so far
     * @return another address to try, or null to give up
     */
    String reroute(int numFails, PlatformMessage failedMessage);
}
