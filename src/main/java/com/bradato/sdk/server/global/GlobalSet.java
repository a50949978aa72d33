package com.bradato.sdk.server.global;

import com.bradato.sdk.BradatoException;

import java.io.Closeable;

/**
 * A set of strings shared by the nodes.
 */
public interface GlobalSet extends Iterable<String>, Closeable {

    /**
     * @return whether the set changed
     */
    boolean add(String value) throws BradatoException;

    /**
     * @return whether the set changed
     */
    boolean remove(String value) throws BradatoException;

    /**
     * Reads the shared set, so the answer can change as other nodes add or remove values.
     */
    boolean contains(String value) throws BradatoException;
}
