/*
 * Pipes a child argument's values through a unary function: the child reports to the function
 * under sink id 0, and the function writes to whatever parent this argument is given. Type, date
 * resolution and scale come from the function, while scalar status, sinks and state all come from
 * the child.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.Flushable;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An argument that applies a unary function to a field argument.
 */
public final class UnaryArgument extends FieldArgument
{
  private final FieldArgument argument;
  private final UnaryFunction func;

  public UnaryArgument(UnaryFunction func, FieldArgument argument)
  {
    this.func = func;
    this.argument = argument;

    // Later parents are attached to func through setParent, so the child's values still pass
    // through the function.
    argument.setParent(func, 0);
  }

  @Override
  public FieldType getType()
  {
    return func.getType();
  }

  @Override
  public TimeResolution getDateResolution()
  {
    return func.getDateResolution();
  }

  @Override
  public int getScale()
  {
    return func.getScale();
  }

  @Override
  public void setParent(FieldCollector sink, int sinkId)
  {
    func.setOutput(sink, sinkId);
  }

  @Override
  public boolean isScalar()
  {
    return argument.isScalar();
  }

  @Override
  public Flushable scalarSink()
  {
    return argument.scalarSink();
  }

  @Override
  public Flushable aggregateSink()
  {
    return argument.aggregateSink();
  }

  @Override
  public final void saveState(DataOutput output) throws IOException
  {
    argument.saveState(output);
  }

  @Override
  public final void addState(DataInput input) throws IOException
  {
    argument.addState(input);
  }

  @Override
  public final void reset()
  {
    argument.reset();
  }

  @Override
  public void close()
  {
    // The child is closed before this argument's own close.
    argument.close();

    super.close();
  }
}
