/*
 * Buffers String values for one field in insertion order and drains them to a FieldCollector, a
 * SearchField, or a DataOutput stream, with addState replaying the stream form into a collector.
 * Each flush emits the values in order, nulls the slots and sets count to zero, while the array
 * keeps its capacity for reuse. The stream form is a vInt count followed by each string written
 * with DataOutput.writeString. An entry's truth value is whether it is non-null, and
 * toFieldExpression wraps an entry as a Constant.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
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

public final class StringBuffer extends FieldBuffer
{
  /**
   * Per-element byte estimate handed to ArrayUtil.oversize when the array grows.
   */
  private static final int STRING_SIZE = 64;

  private int count = 0;
  private String[] values = new String[5];

  @Override
  public FieldType getType()
  {
    return FieldType.STRING;
  }

  @Override
  public int size()
  {
    return count;
  }

  @Override
  public boolean compare(int index, CompareOperator op, FieldBuffer other)
  {
    return op.compareString(getString(index), other);
  }

  @Override
  public FieldExpression toFieldExpression(int index)
  {
    return new Constant(getString(index));
  }

  @Override
  public String getString(int index)
  {
    return values[index];
  }

  @Override
  public boolean logicalValue(int index)
  {
    // Null entries read as false; any non-null string, including an empty one, reads as true.
    return values[index] != null;
  }

  @Override
  public void addString(String value)
  {
    if (values.length == count)
    {
      values = Arrays.copyOf(values, ArrayUtil.oversize(values.length + 1, STRING_SIZE));
    }

    // Calling toString on a null argument throws NullPointerException, so null never reaches the
    // array through this method.
    values[count] = value.toString();
    count ++;
  }

  @Override
  public void reset()
  {
    for(int i = 0; i < count; i++)
    {
      values[i] = null;
    }

    count = 0;
  }


  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException
  {
    for(int i = 0; i < count; i++)
    {
      sink.addString(sinkId, values[i]);
      values[i] = null;
    }

    count = 0;
  }

  @Override
  public void flush(SearchField field)
  {
    for(int i = 0; i < count; i++)
    {
      field.addValue(values[i]);
      values[i] = null;
    }

    count = 0;
  }

  @Override
  public void flush(DataOutput output) throws IOException
  {
    // The count goes first so addState knows how many strings to read back.
    output.writeVInt(count);
    for(int i = 0; i < count; i++)
    {
      output.writeString(values[i]);
      values[i] = null;
    }

    count = 0;
  }

  @Override
  public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException
  {
    // The layout must match flush(DataOutput). Strings are passed straight to the sink without
    // being buffered here.
    int newCount = input.readVInt();
    for(int i = 0; i < newCount; i++)
    {
      sink.addString(sinkId, input.readString());
    }
  }
}
