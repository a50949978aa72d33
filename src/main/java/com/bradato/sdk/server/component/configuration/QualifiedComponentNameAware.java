package com.bradato.sdk.server.component.configuration;

/**
 * A stage given the name of its component, qualified by its workflow, when it starts.
 */
public interface QualifiedComponentNameAware {

    /**
     * Receives the component name qualified by its workflow, unlike ComponentNameAware.
     */
    void setQualifiedComponentName(String qualifiedComponentName);
}
