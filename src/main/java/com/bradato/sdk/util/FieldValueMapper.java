package com.bradato.sdk.util;

import com.bradato.sdk.ingest.IngestFieldValue;

/**
 * Creates the value of a target field from a value of a source field.
 */
public interface FieldValueMapper {

  /**
   * Returns the value for the target field made from the source value, or null for none.
   */
  IngestFieldValue createMappedValue(String targetField, IngestFieldValue source);
}
