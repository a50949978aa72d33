/*
 * Interface through which document builders tell a clause what it needs: stored fields and offsets
 * to read, field producers, and collectors keyed by field name or for constants. containsName
 * reports whether the clause answers to a given name.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.schema.FieldDef;

public interface ClauseProducer {
  
  @SuppressWarnings("javadoc")
  public boolean containsName(String clause);
  
  @SuppressWarnings("javadoc")
  public void requestStoredField(FieldDef field, DocumentBuilder builder);
  
  @SuppressWarnings("javadoc")
  public void requestOffsets(FieldDef field, DocumentBuilder builder);
  
  @SuppressWarnings("javadoc")
  public void registerConstant(FieldCollector builder);
  
  @SuppressWarnings("javadoc")
  public void register(FieldProducer reader);
  
  @SuppressWarnings("javadoc")
  public void register(String name, FieldCollector Builder);

  @SuppressWarnings("javadoc")
  public void register(String name, FieldCollector collector, FieldProducer reader);
}
