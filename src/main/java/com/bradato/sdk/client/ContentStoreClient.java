package com.bradato.sdk.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.ingest.ContentPointer;

import java.io.IOException;

/**
 * Stores content (e.g. the bytes of files) by id, so documents can carry pointers to it.
 */
public interface ContentStoreClient extends ExposedApi {

    /**
     * Stores the content under the id.
     *
     * @return the pointer to the stored content
     */
    ContentPointer store(String id, InputStreamBuilder content) throws BradatoException, IOException;

    /**
     * Tells whether content is stored under the id.
     */
    boolean contains(String id) throws BradatoException;

    /**
     * Removes the content stored under the id; stored pointers to it are not changed by this call.
     */
    void delete(String id) throws BradatoException;
}
