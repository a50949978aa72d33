/*
 * Joins a child field argument to an aggregate function so that the child's values are folded into
 * one aggregated result per flush. The constructor registers the function as the child's parent
 * with id 0. The type and scale reported are the function's, not the child's. State is saved and
 * merged in a fixed order: first the child, then the function. Each save or flush of the result
 * ends by resetting the function, so the next group starts from empty state.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * A field expression that aggregates field expressions together.
 */
public class AggregateArgument extends FieldArgument implements Flushable {
  private final FieldArgument argument;
  private final Aggregate func;
  
  public AggregateArgument(FieldArgument argument, Aggregate func) {
    this.argument = argument;
    this.func = func;
    
    // Registers the function as the child's parent with id 0, so the child's output feeds the
    // aggregate rather than this argument's own sink.
    argument.setParent(func, 0);
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldArgument#getType()
   */
  @Override
  public FieldType getType() {
    return func.getType();
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldArgument#getScale()
   */
  @Override
  public int getScale() {
    return func.getScale();
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldArgument#saveState(org.apache.lucene.store.DataOutput)
   */
  @Override
  public final void saveState(DataOutput output) throws IOException {
    // The child's state must precede the function's because addState reads them back in that
    // order. Resetting afterwards stops the saved values from being counted again when the state
    // is later merged back in.
    argument.saveState(output);
    func.flush(output);
    func.reset();
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldArgument#addState(org.apache.lucene.store.DataInput)
   */
  @Override
  public final void addState(DataInput input) throws IOException {
    // The function's addState merges into its current state rather than replacing it; Count, for
    // example, adds the stored count to its own.
    argument.addState(input);
    func.addState(input);
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.util.Flushable#flush()
   */
  @Override
  public void flush() throws IOException {
    // Sends the aggregated result to the sink and sinkId inherited from FieldArgument, then clears
    // the function for the next group.
    func.flush(sink, sinkId);
    func.reset();
  }
   /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldArgument#reset()
   */
  @Override
  public final void reset() {
    argument.reset();
    func.reset();
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldArgument#isScalar()
   */
  @Override
  public final boolean isScalar() {
    return false;
  }

  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldArgument#scalarSink()
   */
  @Override
  public final Flushable scalarSink() {
    return argument.scalarSink();
  }
  
  /*
   * (non-Javadoc)
   * @see com.bradato.lucene.document.FieldArgument#aggregateSink()
   */
  @Override
  public final Flushable aggregateSink() {
    // Combines the child's aggregate sink with this argument, so flushing the combination also
    // emits and resets this aggregate.
    return Flushables.valueOf(argument.aggregateSink(), this);
  }
  
  @Override
  public void close() {
    argument.close();
    func.close();
    super.close();
  }

}
