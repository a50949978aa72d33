package com.bradato.sdk.server.component.lifecycle;

import com.bradato.sdk.BradatoException;

/**
 * A stage told when the whole local node has started.
 */
public interface AfterLocalNodeStartup {

    /**
     * Called after the whole local node has started, not just this component.
     */
    void afterLocalNodeStartup() throws BradatoException;
}
