/*
 * Buffers binary values of one field, each held as its own deep copy, and hands them to a field
 * collector, a search result field as strings, or a binary stream. Flushing and reset null out the
 * slots so the copies can be garbage collected. The stream form is a variable-length count, then
 * for each value a variable-length byte length and the bytes; addState decodes that straight into
 * a collector.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.cache.BinaryField;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

public final class BytesBuffer extends FieldBuffer {
  private static final int STRING_SIZE = 64;

  private int count = 0;

  private BytesRef[] values = new BytesRef[5];

  @Override
  public FieldType getType() {
    return FieldType.BINARY;
  }

  @Override
  public int size() {
    return count;
  }

  @Override
  public boolean compare(int index, CompareOperator op, FieldBuffer other) {
    return op.compareBytes(getBytes(index), other);
  }

  @Override
  public FieldExpression toFieldExpression(int index) {
    // The deep copy starts at offset 0 with an array exactly as long as the value, so its bytes
    // array can be handed over whole.
    BytesRef copy = BytesRef.deepCopyOf(getBytes(index));
    return new Constant(copy.bytes);
  }

  @Override
  public BytesRef getBytes(int index) {
    return values[index];
  }

  @Override
  public String getString(int index) {
    return BinaryField.toString(values[index]);
  }

  @Override
  public boolean logicalValue(int index) {
    // An empty value is false; any value with at least one byte is true.
    return values[index].length != 0;
  }

  @Override
  public void addBinary(int slot, BytesRef value) {
    if (values.length == count) {
      // Grows to an oversized length, with STRING_SIZE as the per-element size hint, to amortize
      // growth.
      values = Arrays.copyOf(values, ArrayUtil.oversize(values.length + 1, STRING_SIZE));
    }
    // Copied because the caller may reuse or change the BytesRef after this call.
    values[count] = BytesRef.deepCopyOf(value);
    ++count;
  }

  @Override
  public void reset() {
    for (int i = 0; i < count; ++i) {
      values[i] = null;
    }
    count = 0;
  }

  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    for (int i = 0; i < count; ++i) {
      sink.addBinary(sinkId, values[i]);
      values[i] = null;
    }
    count = 0;
  }

  @Override
  public void flush(SearchField field) {
    for (int i = 0; i < count; ++i) {
      field.addValue(getString(i));
      values[i] = null;
    }
    count = 0;
  }

  @Override
  public void flush(DataOutput output) throws IOException {
    output.writeVInt(count);
    for (int i = 0; i < count; ++i) {
      output.writeVInt(values[i].length);
      output.writeBytes(values[i].bytes, values[i].offset, values[i].length);
      values[i] = null;
    }

    count = 0;
  }

  @Override
  public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {
    // One BytesRef is reused for all values and its array only grows, so the collector sees
    // contents that the next value overwrites.
    BytesRef data = new BytesRef();
    int newCount = input.readVInt();
    for (int i = 0; i < newCount; ++i) {
      data.offset = 0;
      data.length = input.readVInt();
      if (data.bytes.length < data.length) {
        data.bytes = new byte[data.length];
      }
      input.readBytes(data.bytes, 0, data.length);
      sink.addBinary(sinkId, data);
    }
  }
}
