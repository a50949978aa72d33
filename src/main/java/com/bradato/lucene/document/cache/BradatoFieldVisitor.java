/*
 * Turns Lucene stored-field callbacks into CacheField objects by using the schema's field
 * definitions. Each typed callback looks up the FieldDef for the incoming FieldInfo and decodes
 * the raw value with the matching decode method. It then hands the result to addField, and
 * subclasses decide where it goes and what doc() returns. Fields the schema does not define are
 * dropped without error. The callbacks are final, so every subclass decodes values the same way.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;

import java.io.IOException;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.StoredFieldVisitor;

public abstract class BradatoFieldVisitor extends StoredFieldVisitor
{
  /**
   * Source of the FieldDef used to decode each stored field by its FieldInfo.
   */
  private final IndexSchema schema;

  /**
   * Construct an BradatoIndexableField reader.
   * @param schema a source of field definitions
   */
  public BradatoFieldVisitor(IndexSchema schema)
  {
    this.schema = schema;
  }

  /**
   * The destination for the field.
   * @return a CacheDocument
   */
  public abstract CacheDocument doc();

  /**
   * Add this field to the final document output.
   * @param field the field to output
   */
  public abstract void addField(CacheField field);

  @Override
  public final void binaryField(FieldInfo fieldInfo, byte[] value) throws IOException
  {
    FieldDef field = schema.getField(fieldInfo);
    // A null FieldDef means the schema has no definition for this stored field, so the value is
    // skipped rather than added.
    if (field != null)
    {
      // The Lucene field name from FieldInfo is passed along so the decoded CacheField is named
      // after the stored field, not the schema entry.
      addField(field.decodeBinary(fieldInfo.name, value));
    }
  }

  @Override
  public final void stringField(FieldInfo fieldInfo, byte[] value) throws IOException
  {
    FieldDef field = schema.getField(fieldInfo);
    if (field != null)
    {
      // String values arrive as raw bytes; turning them into a CacheField is left entirely to the
      // FieldDef.
      addField(field.decodeString(fieldInfo.name, value));
    }
  }

  @Override
  public final void intField(FieldInfo fieldInfo, int value) throws IOException
  {
    FieldDef field = schema.getField(fieldInfo);
    if (field != null)
    {
      addField(field.decodeInt(fieldInfo.name, value));
    }
  }

  @Override
  public final void longField(FieldInfo fieldInfo, long value) throws IOException
  {
    FieldDef field = schema.getField(fieldInfo);
    if (field != null)
    {
      addField(field.decodeLong(fieldInfo.name, value));
    }
  }

  @Override
  public final void floatField(FieldInfo fieldInfo, float value) throws IOException
  {
    FieldDef field = schema.getField(fieldInfo);
    if (field != null)
    {
      addField(field.decodeFloat(fieldInfo.name, value));
    }
  }

  @Override
  public final void doubleField(FieldInfo fieldInfo, double value) throws IOException
  {
    FieldDef field = schema.getField(fieldInfo);
    if (field != null)
    {
      addField(field.decodeDouble(fieldInfo.name, value));
    }
  }

}
