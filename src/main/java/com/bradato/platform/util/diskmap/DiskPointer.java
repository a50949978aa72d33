package com.bradato.platform.util.diskmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * The location of a value's bytes within a file: where they start and how many there are.
 */
public class DiskPointer {
  private File file;
  private long start;
  private long size;

  public void setFile(File file) {
    this.file = file;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public void setSize(long size) {
    this.size = size;
  }

  /**
   * @return a new stream over exactly the bytes this pointer names; the caller closes it
   */
  public InputStream getInputStream() throws IOException {
    FileInputStream in = new FileInputStream(file);
    try {
      long skipped = 0;
      // skip may skip fewer bytes than asked, so it is repeated until start is reached. A
      // non-positive skip is taken as the file ending before start.
      while (skipped < start) {
        long n = in.skip(start - skipped);
        if (n <= 0) {
          throw new IOException("File " + file + " is shorter than offset " + start);
        }
        skipped += n;
      }
    } catch (IOException e) {
      // The file is closed when skipping fails, so no handle is left open.
      in.close();
      throw e;
    }
    BoundedInputStream bounded = new BoundedInputStream(in, size);
    // Closing the returned stream also closes the file.
    bounded.setPropagateClose(true);
    return bounded;
  }
}
