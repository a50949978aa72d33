package com.bradato.lucene.document;

import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * Argument feeding values into a parent collector; read operations forward to the sink set by
 * setParent.
 */
public abstract class FieldArgument extends FieldCollector implements DataType.Aware {
    /**
     * Optional parent sink where read operations should forward data states
     */
    protected FieldCollector sink = NullFieldCollector.getInstance();
    /**
     * Column passed to the sink with each forwarded value.
     */
    protected int sinkId = 0;

    @Override
    public TimeResolution getDateResolution() {
        // Default is always milliseconds
        return TimeResolution.MILLISECONDS;
    }

    @Override
    public int getScale() {
        // Scale follows the argument's data type.
        return this.getType().scale();
    }

    /**
     * Is this value a scalar (true) or an array (false)
     *
     * @return true if the value is a scalar
     */
    public abstract boolean isScalar();


    /**
     * Set the sink where read operations should forward data and state operations
     *
     * @param parent The parent sink where operations should copy to
     * @param column The column identifier of this argument
     */
    public void setParent(FieldCollector parent, int column) {
        // Replaces the default null collector, which discards values.
        this.sink = parent;
        this.sinkId = column;
    }

    /**
     * Get the sink where new build operations copy their outputs, combining the
     * scalar and aggregate sinks.
     *
     * @return The flushable where add operations should copy to
     */
    public final Flushable getSink() {
        // Combines both sinks so one flush reaches scalar and aggregate outputs.
        return Flushables.valueOf(this.scalarSink(), this.aggregateSink());
    }

    /**
     * Get the sink where scalar build operations copy their outputs.
     *
     * @return The flushable where add operations should copy to
     */
    public abstract Flushable scalarSink();


    public abstract Flushable aggregateSink();

    public abstract void reset();

    public abstract void saveState(DataOutput out) throws IOException;

    public abstract void addState(DataInput in) throws IOException;


    public void close() {
        // After close the sink is null, so any further forwarding fails.
        this.sink = null;
    }


}
