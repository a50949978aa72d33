/*
 * Buffers date values as longs on top of LongBuffer's storage, tagged with the time resolution
 * they were recorded in. Two date buffers count as the same type only when their resolutions are
 * equal. Values go out as Date objects to expressions and search fields and as dates to
 * collectors. They are read back from a stream of a variable-length count and one fixed 8-byte
 * long each.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.util.Date;

import org.apache.lucene.store.DataInput;

public final class DateBuffer extends LongBuffer {
  private final TimeResolution resolution;

  public DateBuffer(TimeResolution resolution) {
    this.resolution = resolution;
  }

  @Override
  public FieldType getType() {
    return FieldType.DATE;
  }

  @Override
  public TimeResolution getDateResolution() {
    return resolution;
  }

  @Override
  public boolean isSameType(FieldType newType, TimeResolution newResolution, int newScale) {
    // Scale has no meaning for dates and is ignored.
    return newType == FieldType.DATE && newResolution == resolution;
  }

  @Override
  public boolean compare(int index, CompareOperator op, FieldBuffer other) {
    return op.compareDate(getDate(index), other);
  }

  @Override
  public FieldExpression toFieldExpression(int index) {
    // Date reads the stored long as milliseconds since the epoch.
    return new Constant(new Date(getDate(index)));
  }

  @Override
  public void addDate(long value) {
    addLong(value);
  }

  @Override
  public long getDate(int index) {
    return getLong(index);
  }

  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    for (int i = 0; i < count; ++i) {
      sink.addDate(sinkId, getDate(i));
    }
    count = 0;
  }

  @Override
  public void flush(SearchField field) {
    for (int i = 0; i < count; ++i) {
      field.addValue(new Date(getDate(i)));
    }
    count = 0;
  }

  @Override
  public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {
    // Values go straight to the collector; this buffer's own contents are not touched.
    int newCount = input.readVInt();
    for (int i = 0; i < newCount; ++i) {
      sink.addDate(sinkId, input.readLong());
    }
  }
}
