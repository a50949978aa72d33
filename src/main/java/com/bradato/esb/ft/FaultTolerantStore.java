package com.bradato.esb.ft;

import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.PlatformMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Keeps copies of the messages fed in fault tolerant mode, so that a message found lost can be
 * fed again. A copy is kept per client and message (or document correlation) id, under the data
 * directory of the node.
 */
public class FaultTolerantStore {

  private final File root;

  public FaultTolerantStore() {
    this(new File(Resources.getDataDirectory(), "ft-store"));
  }

  public FaultTolerantStore(File root) {
    this.root = root;
  }

  /**
   * Keeps a copy of a message.
   *
   * @param key the message id, or the correlation id of the document it carries
   */
  public void put(PlatformMessage msg, String key) throws BradatoException {
    File f = file(String.valueOf(msg.getClientId()), key);
    File dir = f.getParentFile();
    // mkdirs also returns false when another thread made the directory first, so the directory is
    // checked again before failing.
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
      throw new BradatoException(PlatformError.FAILED_MKDIR, "Could not create %s", dir);
    }
    // FileOutputStream truncates an existing file, so putting the same client and key again
    // replaces the kept copy.
    try (OutputStream os = new FileOutputStream(f); ObjectOutputStream out = new ObjectOutputStream(os)) {
      out.writeObject(msg);
    } catch (IOException e) {
      throw new BradatoException(PlatformError.FAILED_WRITE, e, "Could not keep message %s", key);
    }
  }

  /**
   * @return the kept copy of the message an audit record is about, or null if there is none
   */
  public PlatformMessage get(AuditDetail detail) throws BradatoException {
    // The correlation id is chosen over the message id, so it finds a copy only if put was given
    // the same choice of key.
    String key = detail.getCorrelationId() != null ? detail.getCorrelationId().toString() : detail.getId();
    if (key == null) {
      return null;
    }
    File f = file(String.valueOf(detail.getClientId()), key);
    if (!f.isFile()) {
      return null;
    }
    try (InputStream is = new FileInputStream(f); ObjectInputStream in = new ObjectInputStream(is)) {
      return (PlatformMessage) in.readObject();
    } catch (IOException | ClassNotFoundException | ClassCastException e) {
      throw new BradatoException(PlatformError.FAILED_READ, e, "Could not read kept message %s", key);
    }
  }

  private File file(String client, String key) {
    return new File(new File(root, safe(client)), safe(key) + ".msg");
  }

  private static String safe(String s) {
    // Each character other than a letter, digit, '.', '_' or '-' becomes '_': "a/b:c" gives
    // "a_b_c".
    return s.replaceAll("[^A-Za-z0-9._-]", "_");
  }
}
