/*
 * Abstract stream buffer of join rows with a fixed depth and a starting global row number. It
 * takes its state from the slot context, and subclasses fill a RowDocs for the current row.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.SlotContext;
import com.bradato.lucene.util.resources.Resources;

public abstract class RowBuffer extends StreamBuffer {

  protected final int depth;
  protected long startRow;

  public RowBuffer(Resources malloc, SlotContext slots, int depth, long startRow) {
    super(malloc, slots.getState());
    this.depth = depth;
    this.startRow = startRow;
  }

  public abstract RowDocs row(RowDocs result);
}
