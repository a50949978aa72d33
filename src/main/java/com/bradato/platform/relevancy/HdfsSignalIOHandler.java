/*
 * Stores signal files as flat entries under a "signals" directory of the Hadoop file system,
 * resolving each name against that root for open, create and delete. The constructor gets the file
 * system and root path and creates the directory. Purge removes only ephemeral files older than
 * the given age, and list returns bare file names.
 */
package com.bradato.platform.relevancy;

import com.bradato.platform.store.HadoopUtils;
import com.bradato.sdk.BradatoException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Handler for reading signal files from the HDFS.
 * 
 */
public class HdfsSignalIOHandler implements GlobalSignalIOHandler {
  private final FileSystem fs;
  private final Path root;

  /**
   * Create a signal logger for the HDFS. The logger uses a sub-directory {@code signals}, which is
   * created here.
   * 
   * @throws BradatoException
   */
  public HdfsSignalIOHandler() throws BradatoException {
    fs = HadoopUtils.instance.getFileSystem();
    root = HadoopUtils.instance.getPath("signals");
    HadoopUtils.instance.mkdirs(fs, "signals");
  }

  @Override
  public void purge(long maxAge) throws IOException {
    // The filter keeps only names that SignalLog.isEphemeral accepts, so purge never touches
    // completed signal files.
    FileStatus[] files = fs.listStatus(root, new PathFilter() {
      @Override
      public boolean accept(Path path) {
        return SignalLog.isEphemeral(path.getName());
      }
    });

    for (FileStatus file : files) {
      // A file expires when last modified more than maxAge ms ago; with maxAge 60000, a file
      // touched 90 seconds ago is deleted and one touched 30 seconds ago stays.
      if (file.getModificationTime() < System.currentTimeMillis() - maxAge) {
        // The false argument makes the delete non-recursive.
        fs.delete(file.getPath(), false);
      }
    }
  }

  @Override
  public List<String> list() throws IOException {
    List<String> names = new ArrayList<String>();
    try {
      FileStatus[] files = fs.listStatus(root);
      if (files != null) {
        for (FileStatus file : files) {
          names.add(file.getPath().getName());
        }
      }
    } catch (FileNotFoundException e) {
      // Signal directory doesn't exist.
    }
    return names;
  }

  @Override
  public InputStream openInput(String name) throws IOException {
    return fs.open(new Path(root, name));
  }

  @Override
  public OutputStream createOutput(String name) throws IOException {
    return fs.create(new Path(root, name));
  }

  @Override
  public void delete(String name) throws IOException {
    fs.delete(new Path(root, name), false);
  }
}
