/*
 * Buffers the boolean values of one field in a growable array and hands them on to a field
 * collector, a search result field or a binary stream. The stream form is a variable-length count
 * followed by one byte per value. addState reads that form back and forwards it straight to a
 * collector without filling the buffer.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.ArrayUtil;

public final class BooleanBuffer extends FieldBuffer {
  private int count = 0;
  /**
   * Only the first count entries are live; reset just sets count to 0, since primitives need no
   * clearing.
   */
  private boolean[] values = new boolean[5];

  @Override
  public FieldType getType() {
    return FieldType.BOOLEAN;
  }

  @Override
  public int size() {
    return count;
  }

  @Override
  public void reset() {
    count = 0;
  }

  @Override
  public boolean compare(int index, CompareOperator op, FieldBuffer other) {
    return op.compareBoolean(getBoolean(index), other);
  }

  @Override
  public FieldExpression toFieldExpression(int index) {
    return new Constant(getBoolean(index));
  }

  @Override
  public boolean getBoolean(int index) {
    return values[index];
  }

  @Override
  public boolean logicalValue(int index) {
    return values[index];
  }

  @Override
  public void addBoolean(boolean value) {
    if (values.length == count) {
      // ArrayUtil.grow enlarges the array by an over-allocated amount, so repeated adds cost
      // amortized constant time.
      values = ArrayUtil.grow(values);
    }
    values[count] = value;
    ++count;
  }

  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    for (int i = 0; i < count; ++i) {
      sink.addBoolean(sinkId, values[i]);
    }
  }

  @Override
  public void flush(SearchField field) {
    for (int i = 0; i < count; ++i) {
      field.addValue(Boolean.valueOf(values[i]));
    }
    count = 0;
  }

  @Override
  public void flush(DataOutput output) throws IOException {
    output.writeVInt(count);
    for (int i = 0; i < count; ++i) {
      output.writeByte(values[i] ? (byte) 1 : (byte) 0);
    }
    count = 0;
  }

  @Override
  public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {
    int newCount = input.readVInt();
    for (int i = 0; i < newCount; ++i) {
      // Any nonzero byte reads as true, matching the 1 or 0 written by flush.
      sink.addBoolean(sinkId, input.readByte() != 0);
    }
  }
}
