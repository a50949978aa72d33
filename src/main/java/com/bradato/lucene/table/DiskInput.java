/*
 * Reads a stream made of an IndexInput's whole contents followed by a byte buffer. After reset,
 * reads come from the input until its length is used up, then from the buffer starting at index 0.
 * Before the first reset diskSize is zero, so reads come only from the buffer.
 */
package com.bradato.lucene.table;

import java.io.IOException;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.util.BytesRef;

final class DiskInput extends TableInput {

  private final BytesRef buffer;
  
  private int cursor = 0;
  
  private final IndexInput input;
  
  private long diskSize;

  public DiskInput(IndexInput input, byte[] buffer) {
    this.input = input;
    this.buffer = new BytesRef(buffer);
  }

  @Override
  public byte readByte() throws IOException {
    if (diskSize == 0) {
      byte result = buffer.bytes[cursor];
      cursor++;
      return result;
    } else {
      diskSize--;
      return input.readByte();
    }
  }

  @Override
  public void readBytes(byte[] b, int offset, int length) throws IOException {
    if (diskSize == 0) {
      System.arraycopy(buffer.bytes, cursor, b, offset, length);
      cursor += length;
    } else {
      // A read that crosses the end of the disk part is split. With diskSize 3 and length 5, three
      // bytes come from disk, buffer[0..1] fill the rest, and cursor becomes 2.
      if (diskSize < length) {
        int diskAmount = (int)diskSize;
        int memoryAmount = length - diskAmount;
        input.readBytes(b, offset, diskAmount);
        System.arraycopy(buffer.bytes, 0, b, offset+diskAmount, memoryAmount);
        cursor = memoryAmount;
        diskSize = 0;
      } else {
        input.readBytes(b, offset, length);
        diskSize -= length;
      }
    }
  }

  @Override
  public void reset() throws IOException {
    input.seek(0);
    diskSize = input.length();
    cursor = 0;    
  }
}
