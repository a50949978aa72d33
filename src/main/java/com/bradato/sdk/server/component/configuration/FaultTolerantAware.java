package com.bradato.sdk.server.component.configuration;

/**
 * A stage told whether its workflow runs fault tolerant (messages are refed after a failure).
 */
public interface FaultTolerantAware {

    /**
     * True when the workflow refeeds messages after a failure.
     */
    void setFaultTolerant(boolean faultTolerant);
}
