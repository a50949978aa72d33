package com.bradato.sdk.server.component.lifecycle;

import com.bradato.sdk.BradatoException;

/**
 * A stage told when it starts.
 */
public interface Startable {

    /**
     * Called when the stage starts; a thrown exception reports a failed start.
     */
    void startComponent() throws BradatoException;
}
