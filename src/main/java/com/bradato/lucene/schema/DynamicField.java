/*
 * Dynamic field pattern that matches field names by suffix: the constructor drops the pattern's
 * first character and compares names against the rest. Each createField call builds a FieldDef
 * through properties and records a StoredFieldSource for that name. addFields then forwards to
 * every source recorded so far.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.document.FieldSource;
import com.bradato.lucene.document.StoredFieldSource;
import com.bradato.sdk.search.fields.ClauseContext;

import java.io.IOException;
import java.util.Arrays;

/**
 * A dynamic field pattern that creates field definitions for matching names
 * and exposes the stored fields of the fields it created.
 */
public final class DynamicField implements FieldSource {

  protected final FieldProperties properties;
  private final String suffix;
  /**
   * Copy-on-write array: createField replaces it under the lock, and the volatile read in
   * addFields sees either the old or the new complete array without taking the lock.
   */
  private volatile FieldSource[] storedFields = IndexSchema.DEFAULT_STORED_FIELDS;

  public DynamicField(String name, FieldProperties properties) {
    this.properties = properties;
    // The name needs at least one character, otherwise substring(1) throws.
    this.suffix = name.substring(1);
  }

  public boolean matches(String other) {
    return other.endsWith(suffix);
  }

  /**
   * Every call appends a source, so creating the same name twice records it twice.
   */
  public synchronized FieldDef createField(String name) {
    FieldSource[] oldStoredFields = storedFields;
    FieldSource[] newStoredFields = Arrays.copyOf(oldStoredFields, oldStoredFields.length + 1);
    newStoredFields[newStoredFields.length - 1] = new StoredFieldSource(name);
    storedFields = newStoredFields;
    return properties.createField(name);
  }

  @Override
  public void addFields(FieldSource.Output builder, ClauseContext context, String prefix, String suffix) throws IOException {
    for (FieldSource f: storedFields) {
      f.addFields(builder, context, prefix, suffix);
    }
  }
}
