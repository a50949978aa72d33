package com.bradato.lucene.document.highlight;

import com.bradato.sdk.schema.SchemaField;

/**
 * How highlight offsets are obtained for a field: DOCUMENT re-tokenizes the stored text, the other
 * two read term vectors.
 */
public enum TermVectorMode {
  /**
   * Don't use TermVectors for highlighting. Use the raw text of a document to create offsets on the fly.
   */
  DOCUMENT(false),
  /**
   * Always store TermVectors with positions and offsets.
   */
  INDEX(true) {
    @Override
    public boolean indexTermVector(SchemaField field) {
      return true;
    }

    @Override
    public boolean indexTermVectorPositions(SchemaField field) {
      return true;
    }

    @Override
    public boolean indexTermVectorOffsets(SchemaField field) {
      return true;
    }
  },
   /**
   * Store TermVectors using the current index settings.
   */
  OFFSETS(true);
  
  private final boolean termVector;
  private TermVectorMode(boolean termVector) {
    this.termVector = termVector;
  }
  
  public final boolean isTermVector() {
    return this.termVector;
  }

  /**
   * Default term-vector settings follow the field's index properties, each defaulting to false.
   */
  public boolean indexTermVector(SchemaField field) {
    return field.getProperty("index.termVector", false);
  }

  public boolean indexTermVectorPositions(SchemaField field) {
    return field.getProperty("index.termVectorPositions", false);
  }

  public boolean indexTermVectorOffsets(SchemaField field) {
    return field.getProperty("index.termVectorOffsets", false);
  }
  
  /**
   * An unrecognised or absent highlight.method falls back to defaultMode, compared
   * case-insensitively.
   */
  public static TermVectorMode valueOf(SchemaField field, TermVectorMode defaultMode) {
    // Must be stored if we are to access document content
    if (!(field.isTokenized() && field.isIndexed() && field.isStored())) {
      return DOCUMENT;
    }
    String value = field.getProperty("highlight.method", (String)null);
    if ("index".equalsIgnoreCase(value)) {
      return INDEX;
    }
    if ("offsets".equalsIgnoreCase(value)) {
      return OFFSETS;
    }
    if ("document".equalsIgnoreCase(value)) {
      return DOCUMENT;
    }
    return defaultMode;
  }
}
