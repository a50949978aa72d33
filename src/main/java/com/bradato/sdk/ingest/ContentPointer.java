package com.bradato.sdk.ingest;

import java.io.Serializable;

/**
 * Points to content (e.g. a file's bytes) kept in a content store, so documents carry the pointer
 * instead of the bytes.
 */
public interface ContentPointer extends Serializable {

    /**
     * @return the id of the content in its store
     */
    String getId();
}
