/*
 * Base for tokenized index fields whose indexing options come from a shared FieldProperties
 * object. Every such field indexes docs, frequencies and positions, while norms and term vector
 * settings are read from the properties. A per-field storeTermVector flag, taken from the owning
 * document in the two-argument constructor, can force term vectors and positions on whatever the
 * properties say.
 */
package com.bradato.lucene.index.document;

import com.bradato.lucene.schema.FieldProperties;

import org.apache.lucene.index.IndexOptions;

public abstract class AbstractIndexField extends BradatoField { 
  protected final FieldProperties properties;
  protected final boolean storeTermVector;
  
  protected AbstractIndexField(String fieldName, FieldProperties properties, boolean storeTermVector) {
    super(fieldName);
    this.storeTermVector = storeTermVector;
    this.properties = properties;
  }

  public AbstractIndexField(Indexable doc, String fieldName, FieldProperties properties) {
    this(fieldName, properties, doc.isStoreTermVector());
  }
  
  public boolean isIndexLowercase() {
    return properties.indexLowercase;
  }

  @Override
  public boolean tokenized() {
    return true;
  }

  @Override
  public boolean omitNorms() {
    return properties.indexOmitNorms;
  }

  @Override
  public IndexOptions indexOptions() {
    return IndexOptions.DOCS_AND_FREQS_AND_POSITIONS;
  }

  @Override
  public boolean storeTermVectors() {
    // Term vectors are kept when either the field-level flag or the properties ask for them.
    return this.storeTermVector || properties.indexTermVector;
  }

  @Override
  public boolean storeTermVectorPositions() {
    return this.storeTermVector || properties.indexTermVectorPositions;
  }
  
  @Override
  public boolean storeTermVectorPayloads() {
    // Payloads follow positions, so they are stored whenever positions are.
    return storeTermVectorPositions();
  }
  
  @Override
  public boolean storeTermVectorOffsets() {    
    // Offsets need the property alone, or the field-level flag together with storeOffsets; the
    // flag by itself does not turn offsets on.
    return properties.indexTermVectorOffsets || (this.storeTermVector && properties.storeOffsets);
  }
}
