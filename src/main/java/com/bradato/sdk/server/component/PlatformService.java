package com.bradato.sdk.server.component;

/**
 * Marks a stage that runs as a service of a node rather than inside a workflow.
 */
public interface PlatformService extends Stage {
}
