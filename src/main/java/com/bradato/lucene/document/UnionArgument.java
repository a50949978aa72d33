/*
 * Merges two child arguments into one stream of values. Both children report to the same parent
 * under the same sink id, so the receiver cannot tell them apart; the union holds no function
 * state of its own and only forwards type, sink and state calls.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An argument that appends the results of two arguments.
 */
public final class UnionArgument extends FieldArgument
{
  private final FieldArgument a;
  private final FieldArgument b;

  public UnionArgument(FieldArgument a, FieldArgument b)
  {
    this.a = a;
    this.b = b;

    a.setParent(this, 0);
    b.setParent(this, 1);
  }


  @Override
  public FieldType getType()
  {
    // The type is taken from the first argument alone; the second's type is not consulted.
    return a.getType();
  }

  @Override
  public void setParent(FieldCollector sink, int sinkId)
  {
    // Replaces the parent set in the constructor, so values skip this object and go straight to
    // the given sink.
    a.setParent(sink, sinkId);
    b.setParent(sink, sinkId);
  }

  @Override
  public final boolean isScalar()
  {
    return a.isScalar() && b.isScalar();
  }

  @Override
  public final Flushable scalarSink()
  {
    return Flushables.valueOf(a.scalarSink(), b.scalarSink());
  }

  @Override
  public final Flushable aggregateSink()
  {
    return Flushables.valueOf(a.aggregateSink(), b.aggregateSink());
  }

  @Override
  public final void saveState(DataOutput output) throws IOException
  {
    a.saveState(output);
    b.saveState(output);
  }

  @Override
  public final void addState(DataInput input) throws IOException
  {
    a.addState(input);
    b.addState(input);
  }

  @Override
  public final void reset()
  {
    a.reset();
    b.reset();
  }

  @Override
  public final void close()
  {
    a.close();
    b.close();

    super.close();
  }

}
