/*
 * Stores rows for many term ids in shared byte blocks and reads them back as a TempTable. Rows for
 * a term can be appended at any time and are chained backwards. offsets holds the footer of each
 * term's newest row, and each footer stores that row's data size and the previous footer's offset.
 * size holds the term's total data bytes. seekTerm picks a term, reset jumps to its newest row,
 * next walks toward older rows until the size is used up, and write copies the same rows raw to a
 * channel.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.store.TempFileChannel;
import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.ByteBlockInput;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.util.ArrayUtil;

/**
 * A virtual table stored in byte blocks whose rows are looked up by termId.
 */
final class HashTableIndex extends ByteBlockInput implements TempTable {
  private final Resources resources;
  private final TableSchema schema;
  /**
   * Both arrays are indexed by term id; they start at 1024 entries and grow in add.
   */
  private int[] offsets;
  private int[] size;
  
  private int maxTermId = 0;

  // the term selected by seekTerm
  private int currentTermId;
  
  // the current document fields
  private int currentPort;
  private int currentDoc;
  private float currentScore;
  private int currentOffset;
  private int currentSize;
  private int dataOffset;
  
  public HashTableIndex(Resources resources, TableSchema schema, ByteBlockBuilder blocks) {
    super(blocks);
    this.schema = schema;
    this.resources = resources;
    offsets = resources.newIntArray(1024);
    size = resources.newIntArray(1024);
  }
  
  public void seekTerm(int termId) {
    currentTermId = termId;
  }
  
  @Override
  public int port() {
    return currentPort;
  }

  @Override
  public int doc() {
    return currentDoc;
  }

  @Override
  public float score() {
    return currentScore;
  }

  @Override
  public boolean reset() throws IOException {
    if (currentTermId < size.length) {
      currentOffset = offsets[currentTermId];
      currentSize = size[currentTermId];
      return next();
    } else {
      return false;
    }
  }
  
  @Override
  public boolean next() throws IOException {
    if (currentSize > 0) {
      // each row ends with a footer holding its size and the offset of the previous row's footer
      seek(currentOffset);
      int rowSize = readVInt();
      int nextOffset = readVInt();
      // Row data ends where its footer starts. The reader expects a vint port, an int doc and the
      // score's int bits, then a column count and fields for addFields.
      seek(currentOffset - rowSize);
      // read data
      currentPort = readVInt();
      currentDoc = readInt();
      currentScore = Float.intBitsToFloat(readInt());
      // Saved so addFields can return to the columns after other reads have moved the pointer.
      dataOffset = getFilePointer();
      currentSize -= rowSize;
      currentOffset = nextOffset;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void addFields(FieldReceiver dest) throws IOException {
    seek(dataOffset);
    int columnCount = readVInt();
    for (int i = 0; i < columnCount; i++) {
      schema.readField(this, dest);
    }  
  }
  
  /**
   * Counts two ints per term id up to the highest id used.
   */
  public long getMemoryUsage() {
   return maxTermId * 8L;
  }
  
  public int size(int termId) {
    return termId < size.length ? size[termId] : 0;
  }

  public void clear() {
    Arrays.fill(size, 0);
    Arrays.fill(offsets, 0);
    maxTermId = 0;
  }
  
  /**
   * Copies each row's data without its footer, newest row first.
   */
  public void write(TempFileChannel output, int termId) throws IOException {
    if (termId < size.length) {
      int totalSize = size[termId];
      int offset = offsets[termId];
      int rowSize;
      while (totalSize > 0) {
        seek(offset);
        rowSize = readVInt();
        int nextOffset = readVInt();
        blocks.writeTo(output, offset - rowSize, rowSize);
        totalSize -= rowSize;
        offset = nextOffset;
      }
    }
  }

  /**
   * Example: a first 30-byte row for term 5 at offset 100 gets a footer at 130 holding 30 and 0. A
   * 20-byte row at 132 gets a footer at 152 holding 20 and 130, leaving offsets[5] at 152 and
   * size[5] at 50. The back-pointer 0 is never followed, because next stops when the size reaches
   * zero.
   */
  public void add(int termId, TableRow row) throws IOException {
    if (termId >= size.length) {
      int length = size.length;
      // Both arrays grow together to at least termId+1 entries, and each old length is passed to
      // freeIntArray.
      int newLength = ArrayUtil.oversize(termId + 1, Integer.BYTES * 2);
      size = resources.copyOf(size, newLength);
      resources.freeIntArray(length);
      offsets = resources.copyOf(offsets, newLength);
      resources.freeIntArray(length);
    }
    int dataOffset = blocks.size();
    row.flush(blocks);
    int footerOffset = blocks.size();
    int dataSize = (footerOffset - dataOffset);
    blocks.writeVInt(dataSize);
    blocks.writeVInt(offsets[termId]);
    offsets[termId] = footerOffset;
    size[termId] += dataSize;
    maxTermId = Math.max(termId + 1, maxTermId);
  }

  @Override
  public void close() {
    try {
      if (size != null) {
        int length = size.length;
        size = null;
        resources.freeIntArray(length);
      }
      if (offsets != null) {
        int length = offsets.length;
        offsets = null;
        resources.freeIntArray(length);
      }
    } finally {
      super.close();
    }
  }
  
  
}
