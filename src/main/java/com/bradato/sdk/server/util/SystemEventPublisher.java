package com.bradato.sdk.server.util;

import java.util.Map;

/**
 * Publishes system events, stamped with the time and the node.
 */
public interface SystemEventPublisher {

    /**
     * subsystem names the source, and metadata adds key-value details to the event.
     */
    void infoEvent(String subsystem, String description, Map<String, String> metadata);

    void warnEvent(String subsystem, String description, Map<String, String> metadata);

    void fatalEvent(String subsystem, String description, Map<String, String> metadata);
}
