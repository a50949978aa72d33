package com.bradato.sdk.server.global;

/**
 * Told when a global lock held was lost.
 */
public interface BreakableLockListener {

    /**
     * From this call on, the holder must treat the lock as no longer held.
     */
    void lockBroken();
}
