package com.bradato.lucene.store;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * The <code>TempFile</code> represents a single temporary file in a
 * <code>TempDirectory</code>, written through an <code>IndexOutput</code>
 * and read back through an <code>IndexInput</code>. 
 */
public final class TempFile implements Closeable {

  /** Directory holding the temporary file */
  private final TempDirectory temp;
  /**
   * Null until create() first runs; open() and delete() depend on it being set.
   */
  private String tempFile = null;
  
  /** The output stream for writing */
  protected IndexOutput output = null;
  private IndexInput input = null;
  /** Name of the file that the input stream was opened on */
  private String inputFile = null;
  
  public TempFile(final TempDirectory temp) {
    this.temp = temp;
  }
  
  /**
   * Create an output stream for the temporary file.  Only one output stream
   * can be outstanding at a time.  Close the output stream when completed
   * and then reposition the input stream.
   * 
   * @return Output stream
   * @throws IOException 
   */
  public IndexOutput create() throws IOException {
    // Repeated calls return the same stream. A new name is drawn only after flush() clears the
    // output.
    if(output == null) {
      tempFile = temp.next();
      output = temp.createOutput(tempFile);
    }
    return output;
  }
  
  public long getFilePointer() {
    // Long.MAX_VALUE signals that no output is open.
    return output != null ? output.getFilePointer() : Long.MAX_VALUE;
  }
  
  /**
   * Returns the current output stream.
   * 
   * @return the current output stream.
   */
  public IndexOutput getOutput() {
    return output;
  }
  
  /**
   * Seek the input stream to a new location.
   * 
   * @param offset
   * 
   * @throws IOException
   */
  public IndexInput seek(final long offset) throws IOException {
    // Requires a prior open(); otherwise input is null.
    input.seek(offset);
    return input;
  }
    
  /**
   * Close the current output stream.
   * 
   * @return <code>true</code> if the output stream was flushed.
   * 
   * @throws IOException
   */
  public boolean flush() throws IOException {
    if(output != null) {
      output.close();
      output = null;
      return true;
    }
    return false;
  }
  
  /**
   * Open this file for reading. Any open output stream is closed first.
   * 
   * @return A <code>IndexInput</code> for reading from the temporary file.
   * 
   * @throws IOException An unrecoverable error occurred while initializing the file.
   */
  public IndexInput open() throws IOException {
    if(input == null) {
      // The output is closed before reading so all of its written bytes are visible to the reader.
      flush();
      input = temp.openInput(tempFile);
      inputFile = tempFile;
    }
    return input;
  }
  
  /**
   * Close the open stream of the temporary file and delete the file.
   */
  public void delete() {
    // Each open stream is closed and its file deleted; the input may refer to an earlier file.
    if(output != null) {
      temp.delete(tempFile, output);
      output = null;
    }
    if(input != null) {
      temp.delete(inputFile, input);
      input = null;
    }
  }
  
  @Override
  public void close() {
    delete();
  }
  
}
