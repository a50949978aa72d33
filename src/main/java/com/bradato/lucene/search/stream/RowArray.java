/*
 * In-memory row buffer whose capacity comes from the searcher. addRow appends a score, a port and
 * doc for each depth level, and a slot in the slot context, all keyed by insertion index. Sorting
 * only permutes rowids through slot comparisons, so the data arrays stay in insertion order. After
 * a sort, reset reads the buffer in place through next, while flush hands the sorted rows to a
 * RowReader over a temp file and empties the buffer for new rows.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.SlotContext;
import com.bradato.lucene.store.TempFile;
import com.bradato.lucene.util.SortUtils;
import com.bradato.lucene.util.Sortable;

import java.io.IOException;

public final class RowArray extends RowBuffer implements Sortable {

  protected final SlotContext slots;
  protected float[] scores;
  protected int[] rowids;
  /**
   * rows and ports hold depth entries per row, so row r occupies indices r*depth up to
   * r*depth+depth-1.
   */
  protected int[] rows;
  protected int[] ports;

  private int offset = 0;
  private int topSlot = -1;

  public RowArray(StreamSearcher searcher, SlotContext slots, int depth) {
    super(searcher.getResources(), slots, depth, 0L);
    final int capacity = searcher.getBufferSize();
    this.scores = malloc.newFloatArray(capacity);
    this.rowids = malloc.newIntArray(capacity);
    this.rows = malloc.newIntArray(capacity * depth);
    this.ports = malloc.newIntArray(capacity * depth);
    this.slots = slots;
  }

  @Override
  public long rowid() {
    // rowids[cursor] is the insertion index; adding startRow keeps ids unique across flushed
    // batches.
    return startRow + rowids[cursor];
  }

  @Override
  public float score() {
    return scores[rowids[cursor]];
  }

  @Override
  public RowDocs row(RowDocs row) {
    final int rowOffset = rowids[cursor] * depth;
    for (int i = 0; i < depth; i++) {
      row.ports[i] = ports[rowOffset + i];
      row.docs[i] = rows[rowOffset + i];
    }
    return row;
  }

  public void addRow(float score, int[] rowPorts, int[] rowDocs) throws IOException {
    // Precondition: size is below the buffer capacity and rowDocs has depth entries, so offset
    // stays equal to size*depth.
    this.scores[size] = score;
    this.rowids[size] = size;
    int o = offset;
    for (int i = 0; i < rowDocs.length; i++) {
      this.ports[o] = rowPorts[i];
      this.rows[o] = rowDocs[i];
      o++;
    }
    this.slots.insert(size);
    offset = o;
    size++;
  }

  public void reset() throws IOException {
    SortUtils.sort(this, 0, this.size);
    this.cursor = 0;
    this.slots.seek(state, rowids[cursor]);
  }

  public RowReader flush(TempFile temp, long limit) throws IOException {
    SortUtils.sort(this, 0, this.size);
    // Example: size 100 and limit 30 gives a reader over the 30 lowest-sorted rows; the other 70
    // are not kept.
    final int fsize = (limit < size) ? (int) limit : size;
    RowReader f = new RowReader(temp, this, fsize);
    // startRow advances by the full size, not fsize, so ids in later batches stay unique even when
    // rows were cut.
    this.startRow += (long) size;
    this.size = 0;
    this.cursor = -1;
    this.offset = 0;
    return f;
  }

  @Override
  public void swap(int a, int b) {
    int rowid = rowids[a];
    rowids[a] = rowids[b];
    rowids[b] = rowid;
  }

  @Override
  public void setTop(int i) throws IOException {
    // The slot is stored, not the position, so later swaps do not change the value compareTop
    // compares against.
    this.topSlot = rowids[i];
  }

  @Override
  public int compareTop(int i) throws IOException {
    return slots.compareSlots(topSlot, rowids[i]);
  }

  @Override
  public boolean next() throws IOException {
    cursor++;
    if (cursor < size) {
      // Seeking loads the current row's slot values into the buffer state.
      slots.seek(state, rowids[cursor]);
      return true;
    }
    return false;
  }

  @Override
  public void close() {
    // Lengths are read before the arrays are nulled so each free matches its allocation.
    final int scoresLength = scores.length;
    final int rowidsLength = rowids.length;
    final int rowsLength = rows.length;
    final int portsLength = ports.length;
    scores = null;
    rowids = null;
    rows = null;
    ports = null;
    malloc.freeFloatArray(scoresLength);
    malloc.freeIntArray(rowidsLength);
    malloc.freeIntArray(rowsLength);
    malloc.freeIntArray(portsLength);
  }

}
