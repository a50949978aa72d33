package com.bradato.sdk.admin;

/**
 * Asks a node to stop at once, without finishing the messages in flight.
 */
public class ShutdownImmediately extends Shutdown {

    private static final long serialVersionUID = 1904557046359263818L;

    public ShutdownImmediately(long delay) {
        super(delay);
    }

    @Override
    public boolean isImmediate() {
        // This is always true, unlike the false of Shutdown.
        return true;
    }
}
