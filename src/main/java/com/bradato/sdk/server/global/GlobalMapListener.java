package com.bradato.sdk.server.global;

/**
 * Told of the entries of a global map and of every change of them.
 */
public interface GlobalMapListener {

    /**
     * @param value the new value, or null when the key was removed
     */
    void updated(String key, String value);
}
