package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Computes the number of values of a given type.
 */
public final class Count extends Aggregate {
  /**
   * Counts every value given to it, whatever its type, not just non-empty groups.
   */
  private long count = 0;
  
  /**
   * Constructs the operator.
   */
  public Count() {
    
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#getType()
   */
  @Override
  public FieldType getType() {
    // Always LONG, whatever the input type.
    return FieldType.LONG;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#flush(com.bradato.lucene.document.FieldCollector, int)
   */
  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    sink.addLong(sinkId, count);
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#reset()
   */
  @Override
  public void reset() {
    count = 0;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#flush(org.apache.lucene.store.DataOutput)
   */
  @Override
  public void flush(DataOutput output) throws IOException {
    // Stored as a VLong, so a small count takes few bytes; for example 100 fits in one byte.
    output.writeVLong(count);
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.aggregate.Aggregate#addState(org.apache.lucene.store.DataInput)
   */
  @Override
  public void addState(DataInput input) throws IOException {
    // Adds rather than replaces, so partial counts from several saved states sum up: saved states
    // of 3 and 4 give 7.
    count += input.readVLong();
  }
  
  /**
   * Every add method only increments; the value itself is ignored.
   */
  @Override
  public void addNumeric(int i, FieldType type, long bits) {
    count++;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addString(int, org.apache.lucene.util.BytesRef)
   */
  @Override
  public void addString(int i, BytesRef value) {
    count++;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addString(int, java.lang.CharSequence)
   */
  @Override
  public void addString(int i, CharSequence value) {
    count++;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addInteger(int, int)
   */
  @Override
  public void addInteger(int i, int value) {
    count++;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addLong(int, long)
   */
  @Override
  public void addLong(int i, long value) {
    count++;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addFloat(int, float)
   */
  @Override
  public void addFloat(int i, float value) {
    count++;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addDouble(int, double)
   */
  @Override
  public void addDouble(int i, double value) {
    count++;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addBoolean(int, boolean)
   */
  @Override
  public void addBoolean(int i, boolean value) {
    count++;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addDate(int, long)
   */
  @Override
  public void addDate(int i, long value) {
    count++;
  }

  @Override
  public void addPoint(int i, double x, double y) {
    count++;
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addShape(int, com.bradato.sdk.geo.Shape)
   */
  @Override
  public void addShape(int i, Shape value) {
    count++;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addMoney(int, long)
   */
  @Override
  public void addMoney(int i, long value) {
    count++;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldCollector#addDecimal(int, java.math.BigDecimal)
   */
  @Override
  public void addDecimal(int i, BigDecimal value) {
    count++;
  }

  @Override
  public void addBinary(int i, BytesRef value) {
    count++;
  }
}
