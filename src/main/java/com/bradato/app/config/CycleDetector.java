package com.bradato.app.config;

/**
 * Tells whether sending a message from a component to a destination would make the message loop
 * through the workflows.
 */
public interface CycleDetector {

    /**
     * @param qualifiedComponentName the sending component, "workflow.component"
     * @param destUri the destination address or name
     * @return true if the edge from the component to the destination closes a cycle
     */
    boolean checkForCycles(String qualifiedComponentName, String destUri);
}
