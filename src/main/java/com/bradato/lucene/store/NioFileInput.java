/*
 * Reads a temporary file back through its own buffer using positional reads on a shared
 * FileChannel. bufferOffset is the file offset just past the last byte loaded and the buffer limit
 * is the number of loaded bytes, so the read position is bufferOffset minus the bytes still
 * unread. seek reuses the loaded window when it can, and the read methods refill from bufferOffset
 * when too few bytes remain.
 */
package com.bradato.lucene.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

final class NioFileInput extends TempFileInput {
  private final FileChannel channel;
  private final ByteBuffer buffer;
  private long bufferOffset = 0;
  
  public NioFileInput(final FileChannel channel, final int bufferSize) {
    this.channel = channel;
    buffer = ByteBuffer.allocate(bufferSize);
    // Starting empty makes the first read call refill from file offset 0.
    buffer.limit(0);
  }

  /** {@inheritDoc} */
  @Override
  public long getFilePointer() {
    return bufferOffset - buffer.remaining();
  }

  /** {@inheritDoc} */
  @Override
  public void seek(long offset) throws IOException {
    // Example: bufferOffset 2048 with limit 1024 holds file bytes 1024 up to 2047, so seek(1500)
    // only moves the buffer position to 476 without touching the file.
    long bufferStart = bufferOffset - buffer.limit();
    if(offset >= bufferStart && offset < bufferOffset) {
      buffer.position((int)(offset - bufferStart));
    } else {
      bufferOffset = offset;
      buffer.clear();
      // A read past end of file returns -1; clamping it at 0 leaves an empty buffer positioned at
      // the requested offset.
      bufferOffset += Math.max(0, channel.read(buffer, offset));
      buffer.flip();
    }
  }

  private void refill() throws IOException {
    // compact keeps the unread bytes at the front so a value split across the buffer end is read
    // whole, e.g. two leftover bytes followed by two new ones for readInt.
    buffer.compact();
    bufferOffset += channel.read(buffer, bufferOffset);
    buffer.flip();
  }

  /** {@inheritDoc} */
  @Override
  public void readBytes(byte[] b, int offset, int len) throws IOException {
    while(len > 0) {
      if(buffer.remaining() == 0) {
        refill();
      }
      final int amount = Math.min(len, buffer.remaining());
      buffer.get(b, offset, amount);
      len -= amount;
      offset += amount;
    }
  }

  /** {@inheritDoc} */
  @Override
  public byte readByte() throws IOException {
    if(buffer.remaining() == 0) {
      refill();
    }
    return buffer.get();
  }
  

  /** {@inheritDoc} */
  @Override
  public int readInt() throws IOException {
    if(buffer.remaining() < 4) {
      refill();
    }
    return buffer.getInt();
  }

  /** {@inheritDoc} */
  @Override
  public long readLong() throws IOException {
    if(buffer.remaining() < 8) {
      refill();
    }
    return buffer.getLong();
  }
}
