/*
 * Gathers the unique values of number-like inputs, which the factory gives as INTEGER, LONG,
 * FLOAT, DOUBLE, MONEY, BOOLEAN and DATE, into a DistinctNumbers set. That set is built from the
 * context's resources, temporary directory and distinct buffer size. Every value-adding method
 * hands its value straight to the set. On flush the set emits each unique value as the stored
 * type. Saving and merging state are delegated entirely to the set's save and load.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.table.DistinctNumbers;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * Returns all values with no duplicates.
 */
final class DistinctNumeric extends Aggregate {
  private final DistinctNumbers values;
  private final FieldType type;

  /**
   * Constructs the operator.
   */
  public DistinctNumeric(DocumentContext context, FieldType type) {
    this.type = type;
    // Uses the same context resources, temporary directory and buffer size as the general
    // Distinct.
    this.values = new DistinctNumbers(context.getResources(), context.getTempDirectory(), context.getDistinctBufferSize());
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
   * @see com.bradato.lucene.document.aggregate.Aggregate#flush(com.bradato.lucene.document.FieldCollector, int)
   */
  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    // The field type chosen at construction tells collect which add method of the sink to call for
    // each unique value.
    values.collect(type, sink, sinkId);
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
    // As in Distinct, this does not clear the set; the caller resets it after saving.
    values.save(output);
  }

  /* (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#addState(org.apache.lucene.store.DataInput)
   */
  @Override
  public void addState(DataInput input) throws IOException {
    values.load(input);
  }

  @Override
  public void addNumeric(int i, FieldType type, long bits) throws IOException {
    values.addNumeric(i, type, bits);
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addDate(int, long)
   */
  @Override
  public void addDate(int i, long value) throws IOException {
    values.addDate(i, value);
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
    values.addInteger(i, value);
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addLong(int, long)
   */
  @Override
  public void addLong(int i, long value) throws IOException {
    values.addLong(i, value);
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addFloat(int, float)
   */
  @Override
  public void addFloat(int i, float value) throws IOException {
    values.addFloat(i, value);
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addDouble(int, double)
   */
  @Override
  public void addDouble(int i, double value) throws IOException {
    values.addDouble(i, value);
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addBoolean(int, boolean)
   */
  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    values.addBoolean(i, value);
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addMoney(int, long)
   */
  @Override
  public void addMoney(int i, long value) throws IOException {
    values.addMoney(i, value);
  }
  
  @Override
  public void close() {
    super.close();
    values.close();
  }
}
