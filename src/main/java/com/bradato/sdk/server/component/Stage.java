package com.bradato.sdk.server.component;

/**
 * Marks a class that can be configured as a stage of a workflow or as a service of a node. The
 * platform finds what a stage can do by the other interfaces of this package that it implements.
 */
public interface Stage {
}
