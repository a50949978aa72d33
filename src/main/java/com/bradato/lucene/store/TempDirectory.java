package com.bradato.lucene.store;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.util.Closeables;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * A directory for storing temp files.  This provides a mechanism to 
 * create uniquely named temp files that are automatically cleaned up on close
 * of the temporary directory.
 */
public final class TempDirectory implements Closeable {
  /**
   * Wraps a file-system directory, so every name it hands out refers to a file under tmpDir.
   */
  private static final BradatoLogger log = BradatoLogger.getLogger(TempDirectory.class);
  
  private final AtomicLong counter = new AtomicLong(0);
  private final Directory store;
  private final File tmpDir;
  
  /**
   * Initialize this temporary directory.
   * 
   * @param root  The directory in which to store temporary files.  Must not be null.
   * 
   * @throws BradatoIOException If a storage error occurs while creating the directory. 
   */
  public TempDirectory(final File root) throws BradatoIOException {
    try {
      tmpDir = root;
      if(! tmpDir.isDirectory()) {
        FileUtils.createDirectory(tmpDir);
      }
      store = FileIndexStorage.openDirectory(tmpDir);
      // Removes leftovers from an earlier run, so fresh counter names cannot clash with stale
      // files.
      clear();
    } catch(final Exception exp) {
      throw new BradatoIOException(SearchEngineError.TEMP_FILE_ERROR,
          "Failed to initialize temporary directory: %s", LuceneUtils.getMessage(exp));
    }
  }
  
  /**
   * Returns a File.  This file should be used for creation only.
   * 
   * @param name the filename
   * @return a File
   */
  public File getFile(final String name) {
    return new File(tmpDir, name);
  }
  
  /**
   * Returns a new temporary file in the directory.
   * 
   * @return a new temporary file.
   * @throws IOException If an un-recoverable error occurs during creation.
   */
  public TempFileChannel newChannel() throws IOException {
    return new NioFileChannel(new File(tmpDir, next()));
  }
  
  /**
   * Gets a new temporary filename built from an increasing counter.
   * 
   * @return Unique temporary filename. This method never returns
   *      the same name twice for this directory instance.
   */
  public String next() {
    // Names are the counter in hex, for example "t1", "t2" and so on up to "ta" for 10. The
    // counter restarts at 1 for each instance, which is why clear() runs in the constructor.
    final long x = counter.incrementAndGet();
    return String.format("t%x", x);
  }
  
  /**
   * Open the temporary file for reading.
   * 
   * @param name Name returned by {@link #next()}. 
   * 
   * @return An <code>IndexInput</code> for reading from the file.
   * 
   * @throws IOException If the file could not be opened.
   */
  public IndexInput openInput(final String name) throws IOException {
    log.trace("Opening Temporary File (R) %s/%s", tmpDir, name);
    return store.openInput(name, IOContext.DEFAULT);
  }
  
  /**
   * Creates a new temporary file and returns an <code>IndexOutput</code> 
   * for writing to the file.
   * 
   * @param name Name of the file to create.
   * 
   * @return An <code>IndexOutput</code> for writing to the file.
   * 
   * @throws IOException If the file cannot be created.
   */
  public IndexOutput createOutput(final String name) throws IOException {
    log.trace("Opening Temporary File (W) %s/%s", tmpDir, name);
    return store.createOutput(name, IOContext.DEFAULT);
  }
  
  /**
   * Releases all resources associated with a temporary file.  The file will
   * be removed. All attempts to scan this file using the temporary file 
   * reference will result in errors.
   * 
   * @param name Name of the file to be deleted.
   * @param input The <code>IndexInput</code> to close and delete.
   */
  public void delete(final String name, final IndexInput input) {
    log.trace("Deleting Temporary File %s/%s", tmpDir, name);
    // A null stream leaves the file in place; deletion happens only after a non-null stream is
    // closed.
    if(input != null) {
      try {
        Closeables.close(input);
      } finally {
        // The delete runs even if closing the stream throws.
        delete(name);
      }
    }
  }

  /**
   * Releases all resources associated with a temporary file.  The file will
   * be removed. All attempts to scan this file using the temporary file 
   * reference will result in errors.
   * 
   * @param name Name of the file to be deleted.
   * @param output The <code>IndexOutput</code> to close and delete.
   */
  public void delete(final String name, final IndexOutput output) {
    log.trace("Deleting Temporary File %s/%s", tmpDir, name);
    if(output != null) {
      try {
        Closeables.close(output);
      } finally {
        delete(name);
      }
    }
  }
  
  /**
   * Release all resources associated with a temporary file.  The file will
   * be removed. It is expected that the caller of this method has already
   * closed any open streams on the file.
   * 
   * @param name Name of the file to be deleted.
   * 
   * @return <code>true</code> if the file was successfully removed or did not exist.
   */
  public boolean delete(final String name) {
    log.trace("Deleting Temporary File %s/%s", tmpDir, name);
    try {
      store.deleteFile(name);
      return true;
    } catch (NoSuchFileException e) {
      // Ignore file not found and return true
      return true;
    } catch (FileNotFoundException e) {
      return true;
    } catch(final IOException exp) {
      log.warn(SearchEngineError.TEMP_FILE_ERROR,
          "Failed to delete temporary file '%s': %s", name, LuceneUtils.getMessage(exp));
      return false;
    }
  }
  
  /**
   * Removes all files currently in the temporary directory.
   */
  private void clear() {
    // Remove all temporary file parts
    try {
      String[] files = store.listAll();
      if(files != null) {
        for(String file: files) {
          // Failures on single files are logged inside delete(name) and do not stop the loop.
          delete(file);
        }
      }
    } catch(final IOException exp) {
      log.warn(SearchEngineError.TEMP_FILE_ERROR,
          "Failed to clear temporary files: %s", LuceneUtils.getMessage(exp));
    }
  }

  /** {@inheritDoc} */
  @Override
  public void close() {
    try {
      clear();
    } finally {
      // The underlying directory is closed even if clearing fails.
      Closeables.close(store);
    }
  }

  
}
