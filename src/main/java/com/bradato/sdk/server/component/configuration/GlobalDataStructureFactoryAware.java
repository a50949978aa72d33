package com.bradato.sdk.server.component.configuration;

import com.bradato.sdk.server.global.GlobalDataStructureFactory;

/**
 * A stage given the factory of data structures shared by the nodes.
 */
public interface GlobalDataStructureFactoryAware {

    /**
     * Receives the factory of structures shared across the project's nodes.
     */
    void setGlobalDataStructureFactory(GlobalDataStructureFactory factory);
}
