package com.bradato.platform.transformer.ingest.util;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.util.FieldValueMapper;
import com.bradato.sdk.util.FieldValueModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Field-by-field helpers for document transformers.
 */
public final class TransformerUtils {

  private TransformerUtils() {
  }

  /**
   * Hands each value of the input fields to the modifier, which changes it in place.
   *
   * @param input the name of the field to modify, or several names separated by commas
   */
  public static void modifyFieldValues(IngestDocument doc, String input, FieldValueModifier modifier) {
    // A null list of names changes nothing.
    if (input == null) {
      return;
    }
    // For example, "title, body," gives "title" and "body". Blank names and fields the document
    // lacks are skipped, and a name listed twice is modified twice.
    for (String name : input.split(",")) {
      name = name.trim();
      IngestField field = name.isEmpty() ? null : doc.getField(name);
      if (field == null) {
        continue;
      }
      for (IngestFieldValue value : field) {
        modifier.modifyFieldValue(name, value);
      }
    }
  }

  /**
   * Creates the values of target fields from the values of source fields. For each source field in
   * the mapping, each of its values is turned by the mapper into a value of the target field; a
   * null from the mapper adds nothing.
   *
   * @param fieldMapping source field name to target field name
   */
  public static void mapFieldValues(IngestDocument doc, Map<String, String> fieldMapping, FieldValueMapper mapper) {
    // A null mapping changes nothing.
    if (fieldMapping == null) {
      return;
    }
    for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
      // Each source has one target, since map keys are unique. Several sources may still share a
      // target.
      IngestField source = doc.getField(entry.getKey());
      if (source == null) {
        continue;
      }
      // values are copied first, since the target may be the source field itself
      List<IngestFieldValue> values = new ArrayList<IngestFieldValue>();
      for (IngestFieldValue value : source) {
        values.add(value);
      }
      // Only values present before mapping are mapped, so values added to the same field in this
      // pass are not mapped again.
      for (IngestFieldValue value : values) {
        // The mapper gets the target name, not the source name.
        IngestFieldValue mapped = mapper.createMappedValue(entry.getValue(), value);
        if (mapped != null) {
          doc.addValue(entry.getValue(), mapped);
        }
      }
    }
  }
}
