package com.bradato.lucene.document.cache;

import com.bradato.lucene.LuceneFields;
import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;
import java.io.Reader;
import java.util.Date;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.IndexableFieldType;
import org.apache.lucene.util.BytesRef;

/**
 * This class implements a base class for the IndexableField classes associated with the document cache.
 * It is designed to be instantiated multiple times and reused on every search query.
 */
public abstract class CacheField implements IndexableField, IndexableFieldType
{
  /**
   * The name of the field in the Lucene index.
   */
  public final String name;

  /**
   * Construct a field.
   * @param name the field name (SearchField name).
   */
  public CacheField(String name)
  {
    this.name = name;
  }

  @Override
  public final IndexableFieldType fieldType()
  {
    // Each field is also its own field type, so one object carries both the value and its indexing
    // flags.
    return this;
  }

  @Override
  public final String name()
  {
    return name;
  }

  /**
   * Set the BytesRef value of this field to data.
   * @param value the new value
   */
  public abstract void setBinary(BytesRef value);

  /**
   * Set the numeric field value to this binary value.
   * @param bits the bits from an encoded value.
   */
  public abstract void setNumeric(long bits);

  /**
   * The index field name (e.g. <code>!longitude.latitude</code>.
   * @return the Lucene field name.
   */
  public String getFieldName()
  {
    // Composite Lucene names collapse to their shared composite name; other names are returned
    // unchanged.
    return LuceneFields.isCompositeField(name) ? LuceneFields.getCompositeName(name) : name;
  }

  @Override
  public float boost()
  {
    return 1f;
  }

  public Date dateValue()
  {
    return null;
  }

  public boolean booleanValue()
  {
    return false;
  }

  @Override
  public BytesRef binaryValue()
  {
    return null;
  }

  @Override
  public String stringValue()
  {
    return null;
  }

  @Override
  public Number numericValue()
  {
    return null;
  }

  @Override
  public final Reader readerValue()
  {
    return null;
  }

  /**
   * Sortable string value for this field.
   * @return the value as a byte sorted string.
   */
  public abstract String sortValue();

  @Override
  public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse)
  {
    return null;
  }

  /**
   * These fields are stored only: no indexing, tokenizing, term vectors, norms or doc values.
   */
  @Override
  public final boolean stored()
  {
    return true;
  }

  @Override
  public final boolean tokenized()
  {
    return false;
  }

  @Override
  public final boolean storeTermVectors()
  {
    return false;
  }

  @Override
  public final boolean storeTermVectorOffsets()
  {
    return false;
  }

  @Override
  public final boolean storeTermVectorPositions()
  {
    return false;
  }

  @Override
  public final boolean storeTermVectorPayloads()
  {
    return false;
  }

  @Override
  public final boolean omitNorms()
  {
    return true;
  }

  @Override
  public final IndexOptions indexOptions()
  {
    return IndexOptions.NONE;
  }

  @Override
  public final DocValuesType docValuesType()
  {
    return DocValuesType.NONE;
  }

  /**
   * Copy the field into the sink.
   * @param sink the cache field sink.
   * @param sinkId the field id in the destination
   * @throws IOException if there is a problem copying these values.
   */
  public abstract void collect(FieldCollector sink, int sinkId) throws IOException;

  /**
   * Set the value for this field to the binary value and push it out.
   * @param value the new field value.
   * @param sink the cache field sink.
   * @param sinkId the field id in the destination
   * @throws IOException if there is a problem copying these values.
   */
  public void collectBinary(BytesRef value, FieldCollector sink, int sinkId) throws IOException
  {
    // The value has to be set before collect, since collect pushes the current value.
    setBinary(value);

    collect(sink, sinkId);
  }
}
