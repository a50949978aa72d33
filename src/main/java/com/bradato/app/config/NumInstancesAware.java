package com.bradato.app.config;

/**
 * Implemented by components that need to know how many instances of them run.
 */
public interface NumInstancesAware {

    /**
     * Receives how many instances of this component run.
     */
    void setNumInstances(int n);
}
