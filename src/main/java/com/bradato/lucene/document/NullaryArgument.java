/*
 * Base for arguments without children. It is always scalar and offers no scalar or aggregate
 * sinks. It keeps no state, so saving, adding and resetting do nothing, and subclasses cannot
 * change this.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.util.Flushable;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public abstract class NullaryArgument extends FieldArgument {
  @Override
  public final boolean isScalar() {
    return true;
  }

  @Override
  public final Flushable scalarSink() {
    return null;
  }

  @Override
  public final Flushable aggregateSink() {
    return null;
  }

  @Override
  public final void saveState(DataOutput output) {
    // NO-OP
  }

  @Override
  public final void addState(DataInput input) {
    // NO-OP
  }

  @Override
  public final void reset() {
    // NO-OP
  }
}
