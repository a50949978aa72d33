/*
 * Evaluates a function over a single child argument, which reports its values to this object under
 * sink id 0. The subclass supplies the function's saved state, and saving and restoring handle the
 * child first, then that state.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An argument that evaluates a function for a single field argument.
 */
public abstract class UnarySinkArgument extends FieldArgument implements Flushable
{
  private final FieldArgument argument;

  public UnarySinkArgument(FieldArgument argument)
  {
    this.argument = argument;
    argument.setParent(this, 0);
  }

  /**
   * Not final, unlike the sink methods, so a subclass override changes which sink list includes
   * this object.
   */
  @Override
  public boolean isScalar()
  {
    return argument.isScalar();
  }

  @Override
  public final Flushable scalarSink()
  {
    // A scalar argument joins the scalar sink together with its child; otherwise only the child's
    // scalar sink is returned and this object joins the aggregate sink instead.
    if (isScalar())
    {
      return Flushables.valueOf(argument.scalarSink(), this);
    }
    else
    {
      return argument.scalarSink();
    }
  }

  @Override
  public final Flushable aggregateSink()
  {
    if (isScalar())
    {
      return null;
    }
    else
    {
      return Flushables.valueOf(argument.aggregateSink(), this);
    }
  }

  @Override
  public final void saveState(DataOutput output) throws IOException
  {
    argument.saveState(output);
    this.saveFunctionState(output);
    this.resetState();
  }

  @Override
  public final void addState(DataInput input) throws IOException
  {
    argument.addState(input);
    this.addFunctionState(input);
  }

  @Override
  public final void reset()
  {
    argument.reset();
    this.resetState();
  }

  protected abstract void saveFunctionState(DataOutput output) throws IOException;
  protected abstract void addFunctionState(DataInput input) throws IOException;
  protected abstract void resetState();

  @Override
  public void close()
  {
    argument.close();

    super.close();
  }

}
