package com.bradato.admin.api;

import com.bradato.sdk.client.exposedapi.ExposedApi;

import java.util.Map;

/**
 * Information about the node process.
 */
public interface SystemInfoApi extends ExposedApi {

    /** @return the node's clock, in milliseconds since the epoch */
    long getCurrentTime();

    /** @return how many errors were logged */
    int getErrorCount();

    /** @return how many warnings were logged */
    int getWarningCount();

    /**
     * The environment of the node process, as name to value.
     */
    Map<String, String> getSystemEnv();

    /**
     * The system properties of the node, as strings.
     */
    Map<String, String> getSystemProperties();

    /** @return when the node started, in milliseconds since the epoch */
    long getSystemStartTime();

    boolean isShuttingDown();

    boolean isStarting();
}
