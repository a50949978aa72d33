package com.bradato.lucene.store;

import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.store.DataOutput;

/**
 * The abstract representation of an output stream to a temporary file
 * that can be read back through a {@link TempFileInput}.
 */
public abstract class TempFileChannel extends DataOutput implements Closeable {
  /**
   * Defaults used when callers do not give buffer sizes.
   */
  protected static final int DEFAULT_INPUT_BUFFER_SIZE = 1024;
  protected static final int DEFAULT_OUTPUT_BUFFER_SIZE = 8192;
  protected static final BradatoLogger log = BradatoLogger.getLogger(TempDirectory.class);
  
  /**
   * Open an input stream.
   * 
   * @return A TempFileInput that can be used to access the file.
   */
  public final TempFileInput openInput() {
    // Reads with a 1024-byte buffer.
    return openInput(DEFAULT_INPUT_BUFFER_SIZE);
  }

  /**
   * Open an input stream.
   * 
   * @param bufferSize
   * @return A TempFileInput that can be used to access the file.
   */
  public abstract TempFileInput openInput(final int bufferSize);
  
  /**
   * Returns the position where the next write operation will occur.
   * 
   * @return Current file position for writing.
   */
  public abstract long getFilePointer();
  
  /**
   * Flush the output stream.
   * 
   * @throws IOException Failed to write
   */
  public abstract void flush() throws IOException;
  
}
