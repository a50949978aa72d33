package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.ingest.DocumentMode;

import java.util.Set;

/**
 * A document stage that only gets documents of some modes; the others pass it by.
 */
public interface HandlesSpecificDocumentModes {

    /**
     * Documents whose mode is not in this set skip the stage.
     */
    Set<DocumentMode> getHandledDocumentModes();
}
