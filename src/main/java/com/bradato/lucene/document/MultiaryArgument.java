/*
 * Base for arguments built from child arguments. It composes sinks, state and lifecycle over the
 * children before its own function step. It is scalar only if every child is. scalarSink chains
 * the children's scalar sinks, appending this when scalar. aggregateSink is null when scalar,
 * otherwise the children's aggregate sinks followed by this. saveState and addState handle
 * children in array order, then the function's own state, so reads must follow the order of
 * writes.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public abstract class MultiaryArgument extends FieldArgument implements Flushable {
  protected final FieldArgument[] args;

  public MultiaryArgument(FieldArgument[] args) {
    this.args = args;
    for (int i = 0; i < args.length; ++i) {
      // Each child learns its parent and its position in args.
      args[i].setParent(this, i);
    }
  }

  @Override
  public boolean isScalar() {
    // With no arguments the result stays true, so an empty argument list is scalar.
    boolean scalar = true;
    for (FieldArgument arg: args) {
      scalar = scalar && arg.isScalar();
    }
    return scalar;
  }

  @Override
  public Flushable scalarSink() {
    Flushable f = null;
    for (FieldArgument arg: args) {
      f = Flushables.valueOf(f, arg.scalarSink());
    }
    return isScalar() ? Flushables.valueOf(f, this) : f;
  }

  @Override
  public Flushable aggregateSink() {
    if (isScalar()) {
      return null;
    }

    Flushable f = null;
    for (FieldArgument arg: args) {
      f = Flushables.valueOf(f, arg.aggregateSink());
    }
    return Flushables.valueOf(f, this);
  }

  @Override
  public final void saveState(DataOutput output) throws IOException {
    for (FieldArgument arg: args) {
      arg.saveState(output);
    }
    saveFunctionState(output);
    // Only this function's own state is cleared after saving, so the next accumulation starts
    // empty.
    resetState();
  }

  @Override
  public final void addState(DataInput input) throws IOException {
    for (FieldArgument arg: args) {
      arg.addState(input);
    }
    addFunctionState(input);
  }

  @Override
  public final void reset() {
    for (FieldArgument arg: args) {
      arg.reset();
    }
    resetState();
  }

  protected abstract void saveFunctionState(DataOutput output) throws IOException;
  protected abstract void addFunctionState(DataInput input) throws IOException;
  protected abstract void resetState();

  @Override
  public final void close() {
    for (FieldArgument arg: args) {
      arg.close();
    }
    // Children are closed before this argument's own close.
    super.close();
  }

}
