package com.bradato.util;

/**
 * Receives the lines of a status report as they are made.
 */
public interface StatusListener {

    /**
     * Takes one line of the report per call, in the order the lines are made.
     */
    void info(String line);
}
