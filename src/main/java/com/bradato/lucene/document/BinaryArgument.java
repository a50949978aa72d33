/*
 * Base for field arguments that combine two child arguments. Each sink, state and lifecycle call
 * is applied to a, then to b, then to this node's own state through three abstract hooks. The node
 * counts as scalar only when both children are scalar. State is saved as a's, then b's, then the
 * function's, and addState reads it back in the same order, so the two orders must stay matched.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public abstract class BinaryArgument extends FieldArgument implements Flushable {

  private final FieldArgument a;
  private final FieldArgument b;
  
  public BinaryArgument(FieldArgument a, FieldArgument b) {
    this.a = a;
    this.b = b;
    // Each child learns its parent and its position: 0 for a and 1 for b.
    a.setParent(this, 0);
    b.setParent(this, 1);
  }
  
  @Override
  public final boolean isScalar() {
    return a.isScalar() && b.isScalar();
  }

  @Override
  public final Flushable scalarSink() {
    // When scalar, this node is added after both children in the scalar sink and aggregateSink
    // returns null. Otherwise it joins only the aggregate sink, so it is flushed through exactly
    // one of the two sinks.
    if (isScalar()) return Flushables.valueOf(a.scalarSink(), b.scalarSink(), this);
    return Flushables.valueOf(a.scalarSink(), b.scalarSink());
  }

  @Override
  public final Flushable aggregateSink() {
    if (isScalar()) return null;
    return Flushables.valueOf(a.aggregateSink(), b.aggregateSink(), this);
  }
  
  @Override
  public final void saveState(DataOutput output) throws IOException {
    a.saveState(output);
    b.saveState(output);
    saveFunctionState(output);
    // Clears this node's own state right after saving it, so the next save starts fresh.
    resetState();
  }

  @Override
  public final void addState(DataInput input) throws IOException {
    a.addState(input);
    b.addState(input);
    addFunctionState(input);
  }

  @Override
  public final void reset() {
    a.reset();
    b.reset();
    resetState();
  }
  
  protected abstract void saveFunctionState(DataOutput output) throws IOException;

  protected abstract void addFunctionState(DataInput input) throws IOException;

  protected abstract void resetState();

  @Override
  public final void close() {
    a.close();
    b.close();
    super.close();
  }
}
