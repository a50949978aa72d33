package com.bradato.platform.engine;

/**
 * Describes the various events that can occur on an engine. When an engine event occurs,
 * {@link EngineEventListener#handleEngineEvent(BradatoEngine, java.util.Set)} is called
 * with the event(s) that occurred.
 */
public enum EngineEvent {
    /**
     * An engine commit occurred.
     */
    COMMIT,
    /**
     * An engine optimization occurred.
     */
    OPTIMIZE,
    /**
     * An engine backup occurred.
     */
    BACKUP,
    /**
     * A "warm" occurred.
     */
    WARM;
}
