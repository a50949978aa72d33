package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestFieldValue;

/**
 * Changes the values of a field in place.
 */
public interface FieldValueModifyingTransformer extends BaseDocumentTransformer {

    /**
     * @return the name of the field whose values are changed
     */
    String getInput();

    /**
     * Returns nothing, so any change must be made to the value object passed in.
     */
    void modifyFieldValue(String name, IngestFieldValue value) throws BradatoException;
}
