/*
 * Base for collectors that wrap another FieldArgument. The constructor makes this collector the
 * wrapped argument's parent at index 0. The scalar sink, saving, adding and resetting of state all
 * go straight to the wrapped argument. The aggregate sink combines the argument's sink with this
 * collector through Flushables.valueOf.
 */
package com.bradato.lucene.search.facet.range;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.sdk.search.facet.FacetRange;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * Base class for range collectors.
 */
public abstract class RangeCollector extends FieldArgument implements Flushable {

  protected final FieldArgument argument;

  public RangeCollector(final FieldArgument argument) {
    this.argument = argument;
    this.argument.setParent(this, 0);
  }

  /**
   * Reported as INTEGER regardless of the wrapped argument's type.
   */
  @Override
  public FieldType getType() {
    return FieldType.INTEGER;
  }

  public abstract void addRange(final FacetRange range, final int ordinal);

  public abstract void collect(final FacetBuilder response) throws IOException;

  @Override
  public final boolean isScalar() {
    return false;
  }

  @Override
  public final Flushable scalarSink() {
    return argument.scalarSink();
  }

  @Override
  public final Flushable aggregateSink() {
    return Flushables.valueOf(argument.aggregateSink(), this);
  }

  // State is delegated, as well.

  @Override
  public final void saveState(final DataOutput output) throws IOException {
    argument.saveState(output);
  }

  @Override
  public final void addState(final DataInput input) throws IOException {
    argument.addState(input);
  }

  @Override
  public final void reset() {
    argument.reset();
  }

  @Override
  public void close() {
    // The wrapped argument is closed before this object's own close runs.
    argument.close();
    super.close();
  }

}
