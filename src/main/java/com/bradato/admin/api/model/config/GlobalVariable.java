package com.bradato.admin.api.model.config;

import com.bradato.sdk.BradatoException;

import java.io.Closeable;

/**
 * A string value shared by all nodes of a project. Closing it removes the listeners registered
 * through it.
 */
public interface GlobalVariable extends Closeable {

    /** Registers a listener; it is told the current value at once. */
    void listen(VariableListener listener) throws BradatoException;

    /**
     * Sets the value for all nodes; the registered listeners are told of the change.
     */
    void set(String value) throws BradatoException;

    /** @return the current value, or null if none is set */
    String getCurrentValue() throws BradatoException;

    /**
     * Sets the value only if it currently equals the expected one (both may be null).
     *
     * @return true if the value was set
     */
    boolean compareAndSet(String expectedValue, String newValue) throws BradatoException;
}
