/*
 * Buffers double values of one field, converting decimal, int, long and float input to double on
 * the way in. The values go to a field collector, a search result field or a binary stream. The
 * stream form is a variable-length count followed by each value's raw 64-bit pattern, which
 * addState turns back into doubles for a collector.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.ArrayUtil;

public final class DoubleBuffer extends FieldBuffer {
  private int count = 0;
  private double[] values = new double[5];

  @Override
  public FieldType getType() {
    return FieldType.DOUBLE;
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
  public FieldExpression toFieldExpression(int index) {
    return new Constant(getDouble(index));
  }

  @Override
  public double getDouble(int index) {
    return values[index];
  }

  @Override
  public boolean logicalValue(int index) {
    // NaN counts as true, since it is unequal to 0, while both 0.0 and -0.0 count as false.
    return values[index] != 0;
  }

  @Override
  public boolean compare(int index, CompareOperator op, FieldBuffer other) {
    return op.compareDouble(getDouble(index), other);
  }

  @Override
  public void addDecimal(BigDecimal value) {
    // Decimals with more significant digits than a double holds are rounded to the nearest double.
    addDouble(value.doubleValue());
  }

  @Override
  public void addInteger(int value) {
    addDouble(value);
  }

  /**
   * Longs above 2^53 may lose precision, e.g. 2^53 + 1 becomes 2^53.
   */
  @Override
  public void addLong(long value) {
    addDouble(value);
  }

  @Override
  public void addFloat(float value) {
    addDouble(value);
  }

  @Override
  public void addDouble(double value) {
    if (values.length == count) {
      // Grows with amortized over-allocation once all slots are used.
      values = ArrayUtil.grow(values);
    }
    values[count] = value;
    ++count;
  }

  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    for (int i = 0; i < count; ++i) {
      sink.addDouble(sinkId, values[i]);
    }
    count = 0;
  }

  @Override
  public void flush(SearchField field) {
    for (int i = 0; i < count; ++i) {
      field.addValue(Double.valueOf(values[i]));
    }
    count = 0;
  }

  @Override
  public void flush(DataOutput output) throws IOException {
    output.writeVInt(count);
    for (int i = 0; i < count; ++i) {
      // doubleToLongBits keeps the exact value, only collapsing all NaN payloads to one canonical
      // NaN.
      output.writeLong(Double.doubleToLongBits(values[i]));
    }
    count = 0;
  }

  @Override
  public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {
    int newCount = input.readVInt();
    for (int i = 0; i < newCount; ++i) {
      sink.addDouble(sinkId, Double.longBitsToDouble(input.readLong()));
    }
  }
}
