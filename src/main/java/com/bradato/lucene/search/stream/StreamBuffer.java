/*
 * Base of the sorted runs that the streams merge: it tracks the entry count and the read cursor,
 * and exposes the current entry's row id, its score and, for row runs, its slot state.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.search.row.SlotState;
import com.bradato.lucene.util.resources.Resources;

import java.io.Closeable;
import java.io.IOException;

public abstract class StreamBuffer implements Closeable {

  protected int size = 0;
  /**
   * Stays -1 until the first entry is read; hasNext compares it with size.
   */
  protected int cursor = -1;

  /**
   * Null for score-only runs.
   */
  protected final SlotState[] state;

  protected final Resources malloc;

  /**
   * Creates a new buffer and provides the memory allocator from the child.
   * @param malloc
   */
  public StreamBuffer(Resources malloc, SlotState[] state) {
    this.malloc = malloc;
    this.state = state;
  }

  public abstract long rowid();

  public abstract float score();

  public final SlotState[] state() {
    return state;
  }

  public final int size(){
    return size;
  }

  public final boolean hasNext(){
    return cursor < size;
  }

  public abstract boolean next() throws IOException;

  @Override
  public void close(){

  }

}
