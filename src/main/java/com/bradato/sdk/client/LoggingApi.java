package com.bradato.sdk.client;

import com.bradato.sdk.client.exposedapi.ExposedApi;

import java.util.List;

/**
 * The logging of a node.
 */
public interface LoggingApi extends ExposedApi {

    /**
     * @param logName the logger, e.g. a class name
     * @param logLevel the level, e.g. DEBUG
     */
    void changeLogLevel(String logName, String logLevel);

    /**
     * @return the last messages logged
     */
    List<String> getRecentLogMessages();

    /**
     * @return the names of the platform's loggers
     */
    List<String> getLoggedBradatoClasses();
}
