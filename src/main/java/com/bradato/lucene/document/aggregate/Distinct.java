/*
 * Gathers the unique values of non-numeric types such as strings, binary values, points, shapes
 * and decimals into a DistinctValues set. That set is built from the context's resources,
 * temporary directory and distinct buffer size. A flush to a collector emits every unique value
 * through a field of the result type. The serialized state is a run of length-prefixed terms
 * ending in a zero, and it is merged back in as strings. The scale given at construction is
 * reported as is, in place of the type's own scale.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.table.DistinctValues;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Returns all values with no duplicates.
 */
final class Distinct extends Aggregate {
  private final DistinctValues values;
  private final CacheField field;
  private final FieldType type;
  private final int scale;

  /**
   * Constructs the operator.
   */
  public Distinct(DocumentContext context, FieldType type, int scale) {
    this.type = type;
    // This field of the result type is handed to values.collect whenever the unique values are
    // emitted.
    this.field = type.newField("");
    this.scale = scale;
    // The set is given the context's temporary directory and buffer size, so large distinct sets
    // are not confined to memory.
    this.values = new DistinctValues(context.getResources(), context.getTempDirectory(), context.getDistinctBufferSize());
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#getType()
   */
  @Override
  public FieldType getType() {
    return type;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#getScale()
   */
  @Override
  public int getScale() {
    return scale;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#flush(com.bradato.lucene.document.FieldCollector, int)
   */
  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    values.collect(field, sink, sinkId);
  }
  
  /* (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#reset()
   */
  @Override
  public void reset() {
    values.reset();
  }
  
  /* (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#flush(org.apache.lucene.store.DataOutput)
   */
  @Override
  public void flush(DataOutput output) throws IOException {
    // Writes the terms without clearing them; AggregateArgument.saveState resets the function
    // after calling this.
    DistinctValues.TermIterator terms = values.terms();
    while (terms.next()) {
      BytesRef term = terms.term;
      // Storing length plus one keeps 0 free as the end marker; an empty term is written as 1, and
      // a three-byte term as 4 followed by its bytes.
      output.writeVInt(term.length + 1);
      output.writeBytes(term.bytes, term.offset, term.length);
    }
    output.writeVInt(0);
  }

  /* (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#addState(org.apache.lucene.store.DataInput)
   */
  @Override
  public void addState(DataInput input) throws IOException {
    BytesRef buffer = new BytesRef();
    for (int length = input.readVInt(); length > 0; length = input.readVInt()) {
      // Undoes the plus one; a stored 4 becomes a three-byte term.
      buffer.length = length - 1;
      if (buffer.bytes.length < buffer.length) {
        // The buffer starts empty and grows only when a term does not fit, with ten spare bytes,
        // so one array is reused across the loop.
        buffer.bytes = new byte[length + 10];
      }
      input.readBytes(buffer.bytes, 0, buffer.length);
      // Each term is re-added as raw bytes through addString with id 0, whatever the result type.
      values.addString(0, buffer);
    }
  }
  
  /* (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addBinary(int, org.apache.lucene.util.BytesRef)
   */
  @Override
  public void addBinary(int id, BytesRef value) throws IOException {
    values.addBinary(id, value);
  }

  /* (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addString(int, org.apache.lucene.util.BytesRef)
   */
  @Override
  public void addString(int id, BytesRef value) throws IOException {
    values.addString(id, value);
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addString(int, java.lang.CharSequence)
   */
  @Override
  public void addString(int id, CharSequence value) throws IOException {
    values.addString(id, value);
  }

  @Override
  public void addPoint(int id, double x, double y) throws IOException {
    values.addPoint(id, x, y);
  }
  
  /* (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addShape(int, com.bradato.sdk.geo.Shape)
   */
  @Override
  public void addShape(int id, Shape value) throws IOException {
    values.addShape(id, value);
  }

  /* (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addDecimal(int, java.math.BigDecimal)
   */
  @Override
  public void addDecimal(int id, BigDecimal value) throws IOException {
    values.addDecimal(id, value);
  }
  
  @Override
  public void close() {
    super.close();
    values.close();
  }
}
