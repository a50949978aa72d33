package com.bradato.client.streaming;

/**
 * What a streamed query response carries of each matching document.
 */
public enum StreamMode {
    /** No documents, only counts and facets. */
    NONE,
    /** The document ids. */
    ID,
    /** The whole documents. */
    FULL
}
