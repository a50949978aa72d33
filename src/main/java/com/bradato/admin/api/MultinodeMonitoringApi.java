package com.bradato.admin.api;

import com.bradato.sdk.client.exposedapi.ExposedApi;

/**
 * Which nodes of the project are up.
 */
public interface MultinodeMonitoringApi extends ExposedApi {

    /** @return the names of the nodes of the topology */
    Iterable<String> getNodeNames();

    /** @return the names of the nodes that are up */
    Iterable<String> getActiveNodes();

    /**
     * Asks about one node by name. getActiveNodes gives the same answer for all of them at once.
     */
    boolean isNodeUp(String nodeName);

    /** Turns on or off the system events sent when nodes come up or go down. */
    void publishEventsOnNodeChanges(boolean shouldPublish);
}
