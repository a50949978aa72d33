package com.bradato.sdk.server.global;

import com.bradato.sdk.BradatoException;

import java.io.Closeable;

/**
 * A map of strings shared by the nodes.
 */
public interface GlobalMap extends Closeable {

    /**
     * Sets the value of the key; a null value removes the key.
     */
    void put(String key, String value) throws BradatoException;
}
