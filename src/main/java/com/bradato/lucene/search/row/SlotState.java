package com.bradato.lucene.search.row;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.util.BytesRef;

/**
 * Saves the state of a sort field. This saved state can be used to compare values from other
 * segments.
 *
 */
public abstract class SlotState {

  /**
   * Only the field matching the slot's type is used by each subclass.
   */
  protected long longValue;
  protected double doubleValue;
  protected CharSequence stringValue;
  protected BytesRef bytesValue;
  
  public abstract String getValue();
  
  public abstract void seek(int slot);

  public abstract int compareTo(SlotState other);

  public abstract void read(DataInput input) throws IOException;

}
