package com.bradato.sdk.server.component.configuration;

/**
 * A stage given the name of its component when it starts.
 */
public interface ComponentNameAware {

    /**
     * Receives the plain component name, not qualified by its workflow.
     */
    void setComponentName(String componentName);
}
