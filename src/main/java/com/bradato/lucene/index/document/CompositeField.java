/*
 * Gathers, for one composite schema field, the values of its include fields from an ingest
 * document, and, when the composite is search enabled, one ComponentField per value for indexing.
 * The constructor walks the include fields: a dynamic include matches every source field whose
 * schema entry is that same include field, and a static include reads the named field or else
 * falls back to missingComponents. AddDocument.addField then reads getValues and getIndexFields.
 */
package com.bradato.lucene.index.document;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.schema.SchemaField;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CompositeField  {
  private static final IngestFieldValue[] EMPTY_FIELD_VALUE_ARRAY = new IngestFieldValue[0];
  private final Locale locale;
  private final List<IngestFieldValue> values = new ArrayList<IngestFieldValue>();
  private final ProcessingResult result;
  private final List<ComponentField> components;
  private final FieldDef composite;

  public CompositeField(Indexable doc, IndexSchema schema, FieldDef info, IngestDocument source,
      Map<String, IngestFieldValue> missingComponents) throws BradatoIOException {
    this.composite = info;
    this.locale = source.getLocale();
    // Null when search is disabled, so getIndexFields also returns null then; callers such as
    // AddDocument.addField check isSearchEnabled before using it.
    this.components = (info.isSearchEnabled() ? new ArrayList<ComponentField>() : null);
    this.result = doc.getProcessingResult();
    for (SchemaField schemaField : info.getIncludeFields()) {
      if (schemaField.isDynamic()) {
        for (IngestField field : source) {
          // Identity comparison: the source field must resolve to that very schema field instance.
          if (schemaField == schema.getSchemaField(field.getName())) {
            include(schema.getField(field.getName()), field);
          }
        }
      } else {
        String name = schemaField.getName();
        IngestField field = source.getField(name);
        if (field != null) {
          include(schema.getField(name), field);
        } else if (missingComponents != null) {
          // A component absent from the map gives null, which include ignores.
          include(schema.getField(name), missingComponents.get(name));
        }
      }
    }
  }

  private void include(FieldDef field, IngestField value) throws BradatoIOException {
    if (value != null) {
      for (IngestFieldValue v : value) {
        include(field, v);
      }
    }
  }

  private Locale getLocale(Locale override) {
    return (override != null ? override : this.locale);
  }

  private void include(FieldDef field, IngestFieldValue value) throws BradatoIOException {
    if (value != null) {
      if (this.components != null) {
        // Component fields are built with the term vector flag off, and the locale falls back to
        // the document locale.
        this.components.add(new ComponentField(this.result, this.composite, field, getLocale(value.getLocale()), value, false));
      }
      this.values.add(value);
    }
  }

  public int size() {
    return this.values.size();
  }

  public Locale getLocale() {
    return this.locale;
  }

  public List<ComponentField> getIndexFields() {
    return this.components;
  }

  public IngestFieldValue[] getValues() {
    // Returns a new array on each call, in inclusion order.
    return this.values.toArray(EMPTY_FIELD_VALUE_ARRAY);
  }

}
