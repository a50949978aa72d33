package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate function.
 */
public abstract class Aggregate extends FieldCollector implements Closeable {

  /**
   * Gets the type of data that this function collects.
   * 
   * @return The type of this function.
   */
  public abstract FieldType getType();
  
  /**
   * Gets the aggregate scale for a BigDecimal.
   * @return  The precision of the aggregate value, or 0 if not a BigDecimal type.
   */
  public int getScale() {
    // Delegates to the type's scale, so subclasses whose type is fixed need not override this;
    // Distinct overrides it because its scale comes from the input.
    return getType().scale();
  }

  /**
   * Writes the aggregated value to a collector.
   * 
   * @param sink  The collector that receives the value.
   * @param sinkId  The id passed to the collector.
   * @throws IOException  If an I/O error occurs.
   */
  public abstract void flush(FieldCollector sink, int sinkId) throws IOException;
  
  /**
   * Resets the aggregation state.
   */
  public abstract void reset();
  
  /**
   * Does nothing by default; subclasses holding spill files or buffers override it and still call
   * this.
   */
  @Override
  public void close() {
    
  }
  
  /**
   * Writes the aggregation state to an output stream.
   * 
   * @param output  The output stream.
   * @throws IOException  If an I/O error occurs.
   */
  public abstract void flush(DataOutput output) throws IOException;
  
  /**
   * Restores the aggregation state from an input stream.
   * 
   * @param input  The input stream.
   * @throws IOException  If an I/O error occurs.
   */
  public abstract void addState(DataInput input) throws IOException;

}
