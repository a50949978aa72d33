package com.bradato.app.config.spring;

import com.bradato.sdk.BradatoException;

/**
 * A bean that is called once the node has started (after every component has started), and
 * again for beans added by later configuration changes.
 */
public interface AieStartedBean {

    /**
     * Runs once every component has started, so other components can be used here.
     */
    void afterAieStarted() throws BradatoException;
}
