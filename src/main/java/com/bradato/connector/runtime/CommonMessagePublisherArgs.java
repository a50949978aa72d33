package com.bradato.connector.runtime;

/**
 * The settings that the connector runtime gives a publisher for each run.
 */
public interface CommonMessagePublisherArgs {

    /**
     * @param timestamp the run number (start time of the run, milliseconds since the epoch) that
     *            the publisher stamps on every document it publishes
     */
    void setTimestamp(long timestamp);
}
