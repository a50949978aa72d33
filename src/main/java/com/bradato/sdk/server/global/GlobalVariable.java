package com.bradato.sdk.server.global;

import com.bradato.sdk.BradatoException;

import java.io.Closeable;

/**
 * A string value shared by the nodes.
 */
public interface GlobalVariable extends Closeable {

    /**
     * @return the value, or null when not set
     */
    String getCurrentValue() throws BradatoException;

    /**
     * Sets the value without checking it; use compareAndSet when another node may write at the
     * same time.
     */
    void set(String value) throws BradatoException;

    /**
     * Sets the value only when it still is the expected one.
     *
     * @return whether the value was set
     */
    boolean compareAndSet(String expectedValue, String newValue) throws BradatoException;

    /** Tells the listener of every change of the value. */
    void listen(VariableListener listener) throws BradatoException;
}
