package com.bradato.perfmon.client.api;

/**
 * Told when the performance monitor becomes available, or when the metrics should be registered
 * with it again (after a configuration change).
 */
public interface PerfmonNotificationListener {

    /**
     * Called again on each request to register anew, so implementations must allow repeated calls.
     */
    void perfmonAvailable();
}
