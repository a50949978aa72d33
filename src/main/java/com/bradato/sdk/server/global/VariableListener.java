package com.bradato.sdk.server.global;

/**
 * Told when a global variable changes.
 */
public interface VariableListener {

    /**
     * @param name the name of the variable
     * @param value the new value
     */
    void changed(String name, String value);
}
