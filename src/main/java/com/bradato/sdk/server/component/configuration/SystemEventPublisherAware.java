package com.bradato.sdk.server.component.configuration;

import com.bradato.sdk.server.util.SystemEventPublisher;

/**
 * A stage given the publisher of system events.
 */
public interface SystemEventPublisherAware {

    /**
     * Receives the publisher the stage reports its system events through.
     */
    void setSystemEventPublisher(SystemEventPublisher publisher);
}
