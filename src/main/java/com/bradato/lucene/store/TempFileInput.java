package com.bradato.lucene.store;

import java.io.IOException;

import org.apache.lucene.store.DataInput;

/**
 * Base class for readers of temporary files.
 */
public abstract class TempFileInput extends DataInput {
  
  /**
   * Returns the current read position of the stream.
   * 
   * @return Read position of this stream.
   */
  public abstract long getFilePointer();
  
  /**
   * Sets the current file read position.
   * 
   * @param offset New pointer position.
   * 
   * @throws IOException Failed to read.
   */
  public abstract void seek(long offset) throws IOException;
  
}
