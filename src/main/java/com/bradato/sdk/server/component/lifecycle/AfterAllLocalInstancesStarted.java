package com.bradato.sdk.server.component.lifecycle;

import com.bradato.sdk.BradatoException;

/**
 * A stage told when all local instances of its component have started.
 */
public interface AfterAllLocalInstancesStarted {

    /**
     * Called once every local instance of the component has started.
     */
    void afterAllLocalInstancesStarted() throws BradatoException;
}
