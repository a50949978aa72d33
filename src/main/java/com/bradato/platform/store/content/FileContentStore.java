/*
 * Stores the content of each id as one file in the contentstore directory of the node's data
 * directory, named by the encoded id. Writing goes to a temporary file in that directory, which is
 * then moved over the final file, so the final file is only replaced once the copy has finished.
 * contains and delete work on the same file path, and store returns a pointer that carries only
 * the id.
 */
package com.bradato.platform.store.content;

import com.bradato.admin.api.ContentStoreApi;
import com.bradato.bus.Resources;
import com.bradato.platform.store.ZooKeeperStoreUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.api.ContentStoreProvider;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps content as files of the node's data directory, one per id, in
 * <code>contentstore/</code>.
 */
public class FileContentStore implements ContentStoreProvider, ContentStoreApi {

  /** @return the file of the content of the id */
  public static File file(String id) {
    // The data directory is looked up on each call, and the id is encoded before it is used as a
    // file name.
    return new File(new File(Resources.getDataDirectory(), "contentstore"), ZooKeeperStoreUtils.encode(id));
  }

  @Override
  public ContentPointer store(String id, InputStreamBuilder content) throws BradatoException, IOException {
    File f = file(id);
    // mkdirs returns false when the directory already exists, so the isDirectory check comes first
    // to avoid throwing in that case.
    if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) {
      throw new BradatoException(PlatformError.FAILED_WRITE, "Could not make the content store directory %s", f.getParentFile());
    }
    // The temporary file is created next to the target so that the move stays on one file system.
    File tmp = File.createTempFile("content", ".tmp", f.getParentFile());
    try {
      // Both streams are closed before the move, so every copied byte is written out first.
      try (InputStream in = content.createInputStream(); OutputStream out = new FileOutputStream(tmp)) {
        IOUtils.copyStream(in, out);
      }
      Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temporary file is gone and this delete does nothing; after a
      // failure it removes the partial copy.
      tmp.delete();
    }
    return new Pointer(id);
  }

  @Override
  public boolean contains(String id) {
    // isFile means a directory of that name does not count as content.
    return file(id).isFile();
  }

  @Override
  public void delete(String id) throws BradatoException {
    File f = file(id);
    // Deleting an id with no file is a no-op.
    if (f.exists() && !f.delete()) {
      throw new BradatoException(PlatformError.FAILED_WRITE, "Could not delete the content %s (%s)", id, f);
    }
  }

  /** Points to content of this store. */
  static final class Pointer implements ContentPointer {
    private static final long serialVersionUID = 1L;

    private final String id;

    Pointer(String id) {
      this.id = id;
    }

    @Override
    public String getId() {
      return id;
    }

    @Override
    public String toString() {
      return "acs:///" + id;
    }
  }
}
