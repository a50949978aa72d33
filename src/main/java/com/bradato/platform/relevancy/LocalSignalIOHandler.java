/*
 * Keeps signal files as plain files directly under one root directory, and each name passed to the
 * handler is a file name relative to that root. purge removes only files that SignalLog marks as
 * ephemeral and that are older than the given age.
 */
package com.bradato.platform.relevancy;

import com.bradato.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalSignalIOHandler implements GlobalSignalIOHandler {

  private final File root;

  /**
   * Creates the root directory when missing, so the other methods can assume it exists.
   */
  public LocalSignalIOHandler(final File root) throws IOException {
    this.root = root;
    if (!root.exists()) {
      FileUtils.createDirectory(root);
    }
  }

  @Override
  public List<String> list() {
    final List<String> names = new ArrayList<String>();
    // listFiles returns null when root is not a readable directory, and the list is then empty.
    final File[] files = root.listFiles();
    if (files != null) {
      for (final File file : files) {
        names.add(file.getName());
      }
    }
    return names;
  }

  @Override
  public OutputStream createOutput(final String name) throws IOException {
    return new BufferedOutputStream(new FileOutputStream(new File(root, name)));
  }

  @Override
  public InputStream openInput(final String name) throws IOException {
    return new BufferedInputStream(new FileInputStream(new File(root, name)));
  }

  @Override
  public void delete(final String name) {
    new File(root, name).delete();
  }

  @Override
  public void purge(final long purge) throws IOException {
    // Cutoff time: with purge set to 3600000 ms, ephemeral files last modified more than an hour
    // ago are deleted.
    final long ttl = System.currentTimeMillis() - purge;
    final File[] files = root.listFiles();
    if (files != null) {
      for (final File file : files) {
        if (SignalLog.isEphemeral(file.getName())) {
          if (file.lastModified() < ttl) {
            file.delete();
          }
        }
      }
    }
  }
}
