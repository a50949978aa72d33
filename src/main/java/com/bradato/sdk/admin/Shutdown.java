package com.bradato.sdk.admin;

import com.bradato.sdk.esb.AbstractPlatformMessage;

/**
 * Asks a node to stop safely: it finishes the messages in flight before it stops.
 */
public class Shutdown extends AbstractPlatformMessage {

    private static final long serialVersionUID = -3912306337040218405L;

    /** Milliseconds to wait before the stop begins. */
    private final long delay;

    /**
     * The delay is not checked, so zero or a negative value is stored as given.
     */
    public Shutdown(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    /**
     * @return whether the node stops without finishing the messages in flight
     */
    public boolean isImmediate() {
        // ShutdownImmediately overrides this, so a receiver tells the two kinds apart by this
        // method.
        return false;
    }
}
