/*
 * Writes a temporary file through an in-memory buffer that is drained to a FileChannel with
 * positional writes. bufferOffset is the file offset where the buffer's first byte will land, so
 * the write position is that offset plus the bytes buffered. Readers from openInput share the same
 * channel and use their own positional reads, so data becomes visible to them only after flush has
 * drained the buffer. close releases the file and deletes it from disk.
 */
package com.bradato.lucene.store;

import com.bradato.sdk.error.SearchEngineError;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

final class NioFileChannel extends TempFileChannel {
  
  private final File path;
  private final RandomAccessFile raf;
  private final FileChannel channel;
  private long bufferOffset = 0;
  private ByteBuffer buffer;
  
  public NioFileChannel(final File path) throws IOException {
    log.trace("Opening Temporary File %s", path);
    this.path = path;
    raf = new RandomAccessFile(path, "rw");
    channel = raf.getChannel();
    buffer = ByteBuffer.allocate(DEFAULT_OUTPUT_BUFFER_SIZE);
  }

  /** {@inheritDoc} */
  @Override
  public TempFileInput openInput(int bufferSize) {
    return new NioFileInput(channel, bufferSize);
  }

  /** {@inheritDoc} */
  @Override
  public long getFilePointer() {
    // Buffered bytes count toward the position, e.g. 16384 bytes already on disk plus 10 buffered
    // gives 16394.
    return bufferOffset + buffer.position();
  }

  /** {@inheritDoc} */
  @Override
  public void writeBytes(byte[] b, int offset, int length) throws IOException {
    while(length > 0) {
      if(buffer.remaining() == 0) {
        internalFlush();
      }
      final int amount = Math.min(buffer.remaining(), length);
      buffer.put(b, offset, amount);
      offset += amount;
      length -= amount;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void writeByte(byte value) throws IOException {
    while(buffer.remaining() == 0) {
      internalFlush();
    }
    buffer.put(value);
  }

  /** {@inheritDoc} */
  @Override
  public void writeInt(int value) throws IOException {
    // Loops instead of flushing once because one channel write may take only part of the buffer;
    // the int goes out big-endian, the ByteBuffer default order.
    while(buffer.remaining() < 4) {
      internalFlush();
    }
    buffer.putInt(value);
  }
  
  /** {@inheritDoc} */
  @Override
  public void writeLong(long value) throws IOException {
    while(buffer.remaining() < 8) {
      internalFlush();
    }
    buffer.putLong(value);
  }
  
  private void internalFlush() throws IOException {
    buffer.flip();
    // Writing at bufferOffset leaves the channel's own position untouched, so readers on the same
    // channel are not disturbed; only the bytes actually written advance the offset, and compact
    // moves any unwritten rest to the buffer start.
    bufferOffset += channel.write(buffer, bufferOffset);
    buffer.compact();
  }

  /** {@inheritDoc} */
  @Override
  public void flush() throws IOException {
    // Repeats until the buffer is empty, since each pass may write only part of it.
    while(buffer.position() != 0) {
      internalFlush();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void close() throws IOException {
    log.trace("Deleting Temporary File %s", path);
    // The file is deleted even if closing the RandomAccessFile throws; a failed delete is logged
    // as a warning, not raised.
    try {
      raf.close();
    } finally {
      if(! path.delete()) {
        log.warn(SearchEngineError.TEMP_FILE_ERROR, "Failed to delete temporary file '%s'", path);
      }
    }
  }
  
}
