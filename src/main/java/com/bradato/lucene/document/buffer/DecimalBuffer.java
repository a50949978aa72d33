/*
 * Buffers BigDecimal values of one field at a fixed scale, in a growable array whose slots are
 * nulled whenever the buffer is flushed or reset. Buffers match only when both type and scale
 * agree. Values go to a field collector, a search result field, or a stream as a variable-length
 * count and one string per value, which addState parses back into BigDecimal and forwards to a
 * collector.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.ArrayUtil;

public final class DecimalBuffer extends FieldBuffer {
  private static final int DECIMAL_SIZE = 32;

  /**
   * Used for type matching and expressions only; added values are stored as given, not rescaled.
   */
  private final int scale;

  private int count = 0;

  private BigDecimal[] values = new BigDecimal[5];

  public DecimalBuffer(int scale) {
    this.scale = scale;
  }

  @Override
  public FieldType getType() {
    return FieldType.DECIMAL;
  }

  @Override
  public int getScale() {
    return this.scale;
  }

  @Override
  public boolean isSameType(FieldType newType, TimeResolution newResolution, int newScale) {
    return newType == FieldType.DECIMAL && newScale == this.scale;
  }

  @Override
  public int size() {
    return count;
  }

  @Override
  public boolean compare(int index, CompareOperator op, FieldBuffer other) {
    return op.compareDecimal(getDecimal(index), other);
  }

  @Override
  public FieldExpression toFieldExpression(int index) {
    // A zero scale is made explicit by wrapping the constant in a decimal cast with scale 0; other
    // scales use the plain constant.
    if (scale == 0) {
      return new Cast(new Constant(getDecimal(index)), SchemaField.Type.DECIMAL, scale);
    }
    return new Constant(getDecimal(index));
  }

  @Override
  public BigDecimal getDecimal(int index) {
    return values[index];
  }

  @Override
  public boolean logicalValue(int index) {
    // compareTo ignores scale, so 0.00 counts as false like 0, which equals would not give.
    return values[index].compareTo(BigDecimal.ZERO) != 0;
  }

  @Override
  public void addDecimal(BigDecimal value) {
    if (values.length == count) {
      // Grows to an oversized length, using DECIMAL_SIZE as the per-element size hint.
      values = Arrays.copyOf(values, ArrayUtil.oversize(values.length + 1, DECIMAL_SIZE));
    }
    values[count] = value;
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
      sink.addDecimal(sinkId, values[i]);
      values[i] = null;
    }
    count = 0;
  }

  @Override
  public void flush(SearchField field) {
    for (int i = 0; i < count; ++i) {
      field.addValue(values[i]);
      values[i] = null;
    }
    count = 0;
  }

  @Override
  public void flush(DataOutput output) throws IOException {
    output.writeVInt(count);
    for (int i = 0; i < count; ++i) {
      // The toString text round-trips through new BigDecimal(String) with the same value and
      // scale, including exponent forms such as 1E+3.
      output.writeString(values[i].toString());
      values[i] = null;
    }
    count = 0;
  }

  @Override
  public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {
    int newCount = input.readVInt();
    for (int i = 0; i < newCount; ++i) {
      sink.addDecimal(sinkId, new BigDecimal(input.readString()));
    }
  }
}
