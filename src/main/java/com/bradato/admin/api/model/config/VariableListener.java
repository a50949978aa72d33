package com.bradato.admin.api.model.config;

/**
 * Told the value of a {@link GlobalVariable} each time it changes, and once when registered.
 */
public interface VariableListener {

    /** @param value the new value, null if the variable was cleared */
    void changed(String value);
}
