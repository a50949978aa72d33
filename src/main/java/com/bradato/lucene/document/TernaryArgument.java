/*
 * Evaluates a function over three child arguments, which report their values to this object under
 * sink ids 0, 1 and 2. Saving, restoring and resetting walk the children in a, b, c order, then
 * the subclass's own function state.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An argument that evaluates a function for three field arguments.
 */
public abstract class TernaryArgument extends FieldArgument implements Flushable
{
  private final FieldArgument a;
  private final FieldArgument b;
  private final FieldArgument c;

  public TernaryArgument(FieldArgument a, FieldArgument b, FieldArgument c)
  {
    this.a = a;
    this.b = b;
    this.c = c;

    // The ids 0, 1 and 2 are how collected values tell the function which argument they came from.
    a.setParent(this, 0);
    b.setParent(this, 1);
    c.setParent(this, 2);
  }

  @Override
  public final boolean isScalar()
  {
    return a.isScalar() && b.isScalar() && c.isScalar();
  }

  @Override
  public final Flushable scalarSink()
  {
    if (isScalar())
    {
      // Only a fully scalar argument puts this object in the scalar sink; otherwise it is added to
      // the aggregate sink below instead.
      return Flushables.valueOf(a.scalarSink(), b.scalarSink(), c.scalarSink(), this);
    }
    else
    {
      return Flushables.valueOf(a.scalarSink(), b.scalarSink(), c.scalarSink());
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
      return Flushables.valueOf(a.aggregateSink(), b.aggregateSink(), c.aggregateSink(), this);
    }
  }

  @Override
  public final void saveState(DataOutput output) throws IOException
  {
    a.saveState(output);
    b.saveState(output);
    c.saveState(output);

    // The function state is written after the children's state, so addState must read in that same
    // order; resetState then clears it once it has been saved.
    this.saveFunctionState(output);
    this.resetState();
  }

  @Override
  public final void addState(DataInput input) throws IOException
  {
    a.addState(input);
    b.addState(input);
    c.addState(input);

    this.addFunctionState(input);
  }

  @Override
  public final void reset()
  {
    a.reset();
    b.reset();
    c.reset();
    this.resetState();
  }

  protected abstract void saveFunctionState(DataOutput output) throws IOException;
  protected abstract void addFunctionState(DataInput input) throws IOException;
  protected abstract void resetState();

  @Override
  public final void close()
  {
    a.close();
    b.close();
    c.close();

    super.close();
  }
}
