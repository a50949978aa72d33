package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestFieldValue;

import java.util.Map;

/**
 * Creates new field values from existing ones: for each entry of the field mapping (source field
 * to target field), every value of the source field gives a value of the target field.
 *
 * @param <T> the kind of value created
 */
public interface FieldValueCreatingTransformer<T extends IngestFieldValue> extends BaseDocumentTransformer {

    /**
     * Keys are source fields and values are target fields, so each source field has a single
     * target.
     */
    Map<String, String> getFieldMapping();

    void setFieldMapping(Map<String, String> fieldMapping);

    /**
     * @return the value for the target field, or null for none
     */
    T createMappedValue(String targetField, IngestFieldValue source) throws BradatoException;
}
