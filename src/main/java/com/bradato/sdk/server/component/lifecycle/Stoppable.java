package com.bradato.sdk.server.component.lifecycle;

import com.bradato.sdk.BradatoException;

/**
 * A stage told when it stops.
 */
public interface Stoppable {

    /**
     * Called when the stage stops; a thrown exception reports a failed stop.
     */
    void stopComponent() throws BradatoException;
}
