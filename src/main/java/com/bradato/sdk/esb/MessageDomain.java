package com.bradato.sdk.esb;

import java.io.Serializable;

/**
 * A named class of messages that travels on queues of its own, so it does not wait behind other
 * messages.
 */
public class MessageDomain implements Serializable {

    private static final long serialVersionUID = -3043935883519306166L;

    private String name;
    private MaxMessagesInFlight maxMessagesInFlight;

    public String getName() {
        return name;
    }

    /**
     * Keep "--" out of the name: MessageDomainManager.parseUri splits queue names at its last
     * occurrence.
     */
    public void setName(String name) {
        this.name = name;
    }

    public MaxMessagesInFlight getMaxMessagesInFlight() {
        return maxMessagesInFlight;
    }

    public void setMaxMessagesInFlight(MaxMessagesInFlight maxMessagesInFlight) {
        this.maxMessagesInFlight = maxMessagesInFlight;
    }

    @Override
    public String toString() {
        // Prints e.g. "bulk[perComponent=10]"; a domain without a limit prints "bulk[null]".
        return name + "[" + maxMessagesInFlight + "]";
    }
}
