/*
 * Records that a lock was broken: lockBroken logs a warning and sets a flag, isBroken reads it,
 * and reset clears it.
 */
package com.bradato.platform.util;

import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;

/**
 * Default lock listener that just makes noise.
 */
public class SimpleBreakableLockListener implements BreakableLockListener {
    private static final BradatoLogger log = BradatoLogger.getLogger(SimpleBreakableLockListener.class);
    /**
     * Volatile, so a break flagged on one thread is visible to other threads that poll isBroken.
     */
    private volatile boolean broken = false;
    
    public void lockBroken() {
        log.warn(PlatformError.GLOBAL_LOCK_BROKEN,"Lock broken");
        broken = true;
    }

    public boolean isBroken() {
        return broken;
    }

    public void reset() {
        broken = false;
    }
}
