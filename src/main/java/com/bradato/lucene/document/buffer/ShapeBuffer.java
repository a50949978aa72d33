/*
 * Buffers Shape values for one field in insertion order and drains them to one of three
 * destinations: a FieldCollector, a SearchField, or a DataOutput stream. addState reads that
 * stream form back into a collector. Each flush passes the values on in order, nulls the slots so
 * the shapes are no longer held, and sets count to zero. The backing array keeps its grown
 * capacity for reuse. The stream form is a vInt count followed by each shape written through one
 * shared ShapeField codec.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.cache.ShapeField;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.ArrayUtil;

public final class ShapeBuffer extends FieldBuffer
{
  /**
   * Per-element byte estimate handed to ArrayUtil.oversize when sizing a grown array.
   */
  private static final int SHAPE_SIZE = 128;

  /**
   * One codec instance serves every write and read, so its value is only meaningful between a
   * setValue or read and the next call.
   */
  private final ShapeField codec = new ShapeField("");

  private int count = 0;
  private Shape[] values = new Shape[5];

  @Override
  public FieldType getType()
  {
    return FieldType.SHAPE;
  }

  @Override
  public int size()
  {
    return count;
  }

  @Override
  public boolean logicalValue(int index)
  {
    // Every buffered entry counts as true, even a null shape.
    return true;
  }

  @Override
  public boolean compare(int index, CompareOperator op, FieldBuffer other)
  {
    return op.compareShape(getShape(index), other);
  }

  @Override
  public FieldExpression toFieldExpression(int index)
  {
    return null;
  }

  @Override
  public Shape getShape(int index)
  {
    return values[index];
  }

  @Override
  public void addShape(Shape value)
  {
    if (values.length == count)
    {
      // Runs only when the array is full; oversize returns at least length + 1 plus headroom, so
      // growth is amortised rather than one slot per add.
      values = Arrays.copyOf(values, ArrayUtil.oversize(values.length + 1, SHAPE_SIZE));
    }

    values[count] = value;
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
      sink.addShape(sinkId, values[i]);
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
    output.writeVInt(count);
    for(int i = 0; i < count; i++)
    {
      codec.setValue(values[i]);
      codec.write(output);
      values[i] = null;
    }
    // Clearing the codec stops it from holding the last written shape after the flush.
    codec.setValue(null);

    count = 0;
  }

  @Override
  public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException
  {
    // The layout must match flush(DataOutput): a vInt count, then that many codec-encoded shapes.
    // Decoded shapes go straight to the sink, and this buffer's contents are left untouched.
    int newCount = input.readVInt();
    for(int i = 0; i < newCount; i++)
    {
      codec.read(input);
      sink.addShape(sinkId, codec.getValue());
    }
    codec.setValue(null);
  }
}
