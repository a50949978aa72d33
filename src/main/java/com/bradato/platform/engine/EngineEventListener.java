package com.bradato.platform.engine;

import com.bradato.sdk.BradatoException;

import java.util.Set;

/**
 * Used by classes that want to be notified of engine events.
 */
public interface EngineEventListener {
    /**
     * Gets the name of this listener
     */
    String getComponentName();

    /**
     * Gets the feature name of the index to which this listener is attached
     */
    String getIndex();

    /**
     * Invoked when an engine event occurs.
     *
     * @param source The engine that generated the event
     * @param events The events that occurred on the engine
     */
    void handleEngineEvent(BradatoEngine source, Set<EngineEvent> events) throws BradatoException;
}
