package com.bradato.sdk.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.ingest.IngestDocument;

import java.util.Collections;
import java.util.List;

/**
 * Keeps copies of documents, in named collections.
 */
public interface DocumentStoreApi extends ExposedApi {

    /** By default no field is left out of stored documents. */
    List<String> DEFAULT_FILTER_FIELDS = Collections.emptyList();

    /**
     * Stores the document, replacing any document of the same id in the collection.
     *
     * @param filterFields fields not stored
     * @param persistContentPointers whether the content the document points to is kept too
     */
    void store(String collection, IngestDocument doc, List<String> filterFields, boolean persistContentPointers)
            throws BradatoException;
}
