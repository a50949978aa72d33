package com.bradato.sdk.client.exposedapi;

/**
 * Marks an interface that a node offers to clients and stages as a service.
 */
public interface ExposedApi {
}
