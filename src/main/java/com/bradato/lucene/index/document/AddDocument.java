package com.bradato.lucene.index.document;

import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;

public final class AddDocument extends IndexDocument {
  private final String id;
  private final Document doc = new Document();
  private final List<String> fieldNames = new ArrayList<>();

  public AddDocument(DocumentFeedback processingResult, Term idTerm, IngestDocument source) throws BradatoIOException {
    super(processingResult, source.getLocale());
    this.id = source.getId();
    // The indexed id uses the term bytes passed in, while the stored id uses the source document's
    // own id string.
    doc.add(getIndexedId(idTerm.bytes()));
    doc.add(getStoredId(id));
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public int size() {
    return doc.getFields().size();
  }

  @Override
  public boolean isStoreTermVector() {
    return false;
  }

  public Document toDocument() {
    return doc;
  }

  public void addFieldName(String fieldName, int count) {
    for (int i = 0; i < count; i++) {
      fieldNames.add(fieldName);
    }
  }

  @Override
  public void add(FieldDef field, Locale fieldLocale, IngestFieldValue... values) throws IOException {
    // output holds only the stored fields actually produced, packed from index 0, and count says
    // how many are valid; e.g. three values where the second throws give count 2.
    CacheField[] output = new CacheField[values.length];
    int count = 0;
    for (IngestFieldValue value : values) {
      // A value's own locale wins over the field locale.
      Locale locale = (value.getLocale() != null ? value.getLocale() : fieldLocale);
      try { 
        CacheField storedField = field.getStoredField(field.getStoredField(), locale, value.getValue());
        IndexableField textField = field.getTextField(this, locale, value);
        if (textField != null) {
          doc.add(textField);
        }
        if (storedField != null) {
          // Stored fields go into the document only when display is enabled, but they are handed
          // to addIndexField either way.
          if (field.isDisplayEnabled()) {
            doc.add(storedField);
          }
          output[count++] = storedField;
        }
      } catch (RuntimeException e) {
        // A value that fails conversion is reported and skipped, and the loop goes on with the
        // remaining values.
        illegalFieldValue(field.getName(), e);
      }
    }
    if (count != 0) {
      field.addIndexField(doc.getFields(), output, count);
    }
    // Names are counted once per input value, including values that produced nothing or failed.
    addFieldName(field.getName(), values.length);
  }

  public void addField(FieldDef field, CompositeField value) throws IOException {
    if (value.size() > 0) {
      IngestFieldValue[] values = value.getValues();
      // The component index fields built by CompositeField are copied in as one batch rather than
      // per value.
      if (field.isSearchEnabled()) {
        doc.getFields().addAll(value.getIndexFields());
      }
      CacheField[] output = new CacheField[values.length];
      int count = 0;
      for (IngestFieldValue v : values) {
        Locale locale = (v.getLocale() != null ? v.getLocale() : value.getLocale());
        try {
          CacheField storedField = field.getStoredField(field.getStoredField(), locale, v.getValue());
          if (storedField != null) {
            if (field.isDisplayEnabled()) {
              doc.add(storedField);
            }
            output[count++] = storedField;
          }
        } catch (RuntimeException e) {
          illegalFieldValue(field.getName(), e);
        }
      }
      // Unlike add, this calls addIndexField even when count is zero.
      field.addIndexField(doc.getFields(), output, count);
      addFieldName(field.getName(), values.length);
    }
  }


  public void addFieldNames() {
    // An empty list means no field was added, so no name vector is written.
    if (fieldNames.size() > 0) {
      doc.add(new FieldNamesVector(fieldNames));
    }
  }
}
