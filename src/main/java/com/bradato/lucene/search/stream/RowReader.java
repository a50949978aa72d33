/*
 * Reads back rows taken from a sorted RowArray. The constructor writes each spilled row as slot,
 * score bits, slot values and port/doc pairs, and keeps the first row as the current one. Each
 * next call reads one record from the saved file offset, overwriting the current id, score, state
 * and row arrays.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.store.TempFile;

import java.io.IOException;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * Row buffer whose rows after the first are spilled to a temporary file.
 */
public final class RowReader extends RowBuffer {

  private final TempFile datFile;
  private long datOffset = 0;
  private final RowDocs topRow;
  private final int[] top, ports;
  private float topScore;
  private long topId;

  public RowReader(TempFile datFile, RowArray data, int size) throws IOException {
    super(data.malloc, data.slots, data.depth, data.startRow);
    this.datFile = datFile;
    this.size = size;

    final IndexOutput output = datFile.getOutput();
    // Records start at the output's current position, not zero; datOffset then tracks the next
    // record to read.
    this.datOffset = output.getFilePointer();

    // Starting at 1 skips the top row, which is held in fields below; with size 1 nothing is
    // written.
    for (int i = 1; i < size; i++) {
      final int slot = data.rowids[i];
      final int offset = slot * depth;
      output.writeInt(slot);

      output.writeInt(Float.floatToIntBits(data.scores[slot]));
      data.slots.write(output, slot);

      for (int c = 0; c < depth; c++) {
        output.writeInt(data.ports[offset + c]);
        output.writeInt(data.rows[offset + c]);
      }
    }

    this.cursor = 0;
    final int topSlot = data.rowids[0];

    data.slots.seek(this.state, topSlot);
    this.topId = startRow + topSlot;
    this.topScore = data.scores[topSlot];

    final int topOffset = topSlot * depth;
    this.topRow = new RowDocs(depth);
    this.top = topRow.docs;
    this.ports = topRow.ports;
    for (int c = 0; c < depth; c++) {
      this.ports[c] = data.ports[topOffset + c];
      this.top[c] = data.rows[topOffset + c];
    }
  }

  @Override
  public long rowid() {
    return topId;
  }

  @Override
  public float score() {
    return topScore;
  }

  @Override
  public RowDocs row(RowDocs result) {
    // The argument is ignored and the same RowDocs comes back each time; next overwrites it, so
    // callers must copy values they want to keep.
    return topRow;
  }

  @Override
  public boolean next() throws IOException {
    this.cursor++;
    if (this.cursor < this.size) {
      // Seeking to datOffset on every call means reading does not depend on where the input was
      // last left.
      IndexInput input = datFile.seek(datOffset);
      // The slot plus startRow matches the id RowArray.rowid gives the same row.
      this.topId = startRow + input.readInt();
      this.topScore = Float.intBitsToFloat(input.readInt());
      // State must be read in the same order and format that slots.write produced in the
      // constructor.
      for (int i = 0; i < state.length; i++) {
        this.state[i].read(input);
      }
      for (int c = 0; c < this.depth; c++) {
        this.ports[c] = input.readInt();
        this.top[c] = input.readInt();
      }
      this.datOffset = input.getFilePointer();
      return true;
    }
    return false;
  }

}
