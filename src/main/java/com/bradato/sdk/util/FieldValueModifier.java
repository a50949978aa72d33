package com.bradato.sdk.util;

import com.bradato.sdk.ingest.IngestFieldValue;

/**
 * Changes a field value in place.
 */
public interface FieldValueModifier {

  /**
   * Modifies the value of the named field.
   */
  void modifyFieldValue(String name, IngestFieldValue value);
}
