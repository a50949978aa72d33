package com.bradato.platform.relevancy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Manager for signal files storage. Signal files are either ephemeral (from
 * a current job) or completed (saved for future jobs).
 * 
 * @see SignalLog
 * 
 */
public interface GlobalSignalIOHandler {
  /**
   * List signal files.
   * 
   * @return Names of signal files.
   * @throws IOException
   */
  List<String> list() throws IOException;

  /**
   * Open a stream handle to a named signal file for reading.
   * 
   * @param path Name assigned to the signal file.
   * @return A new input stream handle to the signal log.
   * @throws IOException
   */
  InputStream openInput(String path) throws IOException;

  /**
   * Create a new signal file with a given name.
   * 
   * @param path Name to assign to the signal file.
   * @return An output stream for writing the signal file.
   * @throws IOException
   */
  OutputStream createOutput(String path) throws IOException;

  /**
   * Delete a named signal file.
   * 
   * @param path Name assigned to the signal file.
   * @throws IOException
   */
  void delete(String path) throws IOException;

  /**
   * Reap all ephemeral files that are older than {@code age} milliseconds.
   * 
   * @param age Minimum age to delete in milliseconds.
   * @throws IOException
   * @throws IllegalArgumentException
   * @throws FileNotFoundException
   */
  void purge(long age) throws FileNotFoundException, IllegalArgumentException, IOException;
}
