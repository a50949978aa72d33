package com.bradato.sdk.ingest;

/**
 * What the index does with a document.
 */
public enum DocumentMode {
    /** Adds the document, replacing any document with the same id. */
    ADD,
    /** Adds the document only when no document with the same id exists. */
    CREATE,
    /** Deletes the document with the id. */
    DELETE,
    /** Replaces the given fields of an existing document. */
    PARTIAL,
    /** Appends the given values to the fields of an existing document. */
    PARTIAL_APPEND_VALUES,
    /** Removes the given values from the fields of an existing document. */
    PARTIAL_REMOVE_VALUES;

    /**
     * @return whether the mode changes part of an existing document
     */
    public boolean isPartial() {
        // A new partial mode must be added here, or it is not treated as partial.
        return this == PARTIAL || this == PARTIAL_APPEND_VALUES || this == PARTIAL_REMOVE_VALUES;
    }
}
