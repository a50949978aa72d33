package org.apache.lucene.store;

/**
 * RAM file of a directory that keeps its files after the directory is closed, and so frees a
 * file's memory itself when the file is deleted.
 */
public class BradatoRAMFile extends RAMFile {

  public BradatoRAMFile(final RAMDirectory directory) {
    super(directory);
  }

  /**
   * Drops the buffers of the file. The size in bytes is left for the directory, which subtracts
   * it from its total when it removes the file.
   */
  public synchronized void delete() {
    // Clearing the buffers frees their memory even while the closed directory still refers to this
    // file.
    buffers.clear();
    setLength(0);
  }
}
