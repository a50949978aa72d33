/*
 * Append-only log of index operations, split into files named with a prefix plus a checkpoint id
 * in base 36. Frames are written to the current file, which is created lazily. prepareCheckpoint
 * closes that file, records it and its size in the checkpoint list, and bumps the id, so the next
 * write opens a new file. checkpoint(flushId) deletes recorded files with lower ids. initialize
 * rebuilds the list from storage, and recover replays every frame in id order to a
 * TransactionReceiver. Methods touching the open file, the id or the list synchronize on the
 * instance, and a failed write is retried on a freshly rotated file.
 */
package com.bradato.lucene.index.ft;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.index.ZoneConfig;
import com.bradato.lucene.store.TransactionStorage;
import com.bradato.lucene.store.TransactionStorage.Checkpoint;
import com.bradato.lucene.store.TransactionStorage.FrameOutputStream;
import com.bradato.lucene.store.TransactionStorage.TransactionInput;
import com.bradato.lucene.store.TransactionStorage.TransactionOutput;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.util.BytesRef;

public class TransactionLog implements Closeable {

  /**
   * Defaults used by the two-argument constructor.
   */
  public static final int DEFAULT_MAX_RETRIES = 3;
  public static final long DEFAULT_RETRY_WAIT = 100;

  protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

  private static final LogComparator LOG_COMPARATOR = new LogComparator();

  /**
   * Document ids must be exactly this many bytes; any other length is rejected with
   * IllegalArgumentException before anything is written.
   */
  private static final int DOC_ID_LENGTH = 16;
  
  /**
   * Frame type bytes that recover dispatches on; any other value is reported as an IOException,
   * which the replay loop logs before resetting the input.
   */
  protected static final byte ADD_DOCUMENT_FRAME = 0x01;
  protected static final byte DEL_DOCUMENT_FRAME = 0x02;
  protected static final byte DEL_QUERY_FRAME = 0x03;

  /**
   * Closed files not yet deleted, in id order; their sizes give the base offsets used during
   * recover.
   */
  private final List<Checkpoint> checkpoints = new LinkedList<>();

  /**
   * Stays -1 until initialize runs, and writeFrame refuses to write while it is -1.
   */
  private long checkpointId = -1;

  private final TransactionStorage store;

  /**
   * Stays null until the first write after initialize or a rotation.
   */
  private TransactionOutput out = null;

  private final String filePrefix;

  private final int maxRetries;

  private final long retryWait;

  public TransactionLog(TransactionStorage store, String baseName) {
    this(store, baseName, DEFAULT_MAX_RETRIES, DEFAULT_RETRY_WAIT);
  }

  public TransactionLog(ZoneConfig config, TransactionStorage store, String baseName) {
    this(store, baseName, config.getTransactionLogMaxRetries(), config.getTransactionLogRetryWait());
  }

  private TransactionLog(TransactionStorage store, String baseName, int maxRetries, long retryWait) {
    this.store = store;
    // The underscore is the separator that getCheckpointId searches for.
    this.filePrefix = baseName + "_";
    this.maxRetries = maxRetries;
    this.retryWait = retryWait;
  }

  public long checkpointId() {
    return checkpointId;
  }

  public TransactionStorage getStorage() {
    return store;
  }

  /**
   * For example, prefix "log_" with id 46 gives "log_1a", since 46 is 1 * 36 + 10.
   */
  private String getName(long checkpointId) {
    return filePrefix + Long.toString(checkpointId, 36);
  }

  /**
   * Parses the text after the last underscore in base 36, so "log_1a" gives 46; a name with no
   * underscore gives -1.
   */
  private static long getCheckpointId(String name) {
    int index = name.lastIndexOf("_");
    if (index != -1) {
      return Long.parseLong(name.substring(index + 1), 36);
    }
    return -1;
  }

  protected synchronized void writeFrame(FrameOutputStream frame) throws IOException {
    if (checkpointId == -1) {
      throw new IllegalStateException("Transaction Log Not Initialized");
    }
    
    if (out == null) {
      out = store.create(getName(checkpointId));
    }
    
    frame.writeTo(out);
  }
  
  /**
   * The log is rotated first, so the next attempt writes to a new file instead of a half-written
   * one. Callers start at attempt 1, so with maxRetries 3 a frame is tried at most three times
   * before the cause is thrown. wait is used because the method holds the monitor, and waiting
   * releases it during the pause.
   */
  private synchronized int retry(Throwable cause, int attempt) throws IOException {
    prepareCheckpoint();
    if (attempt < maxRetries) {
      log.error(IndexEngineError.LOG_WRITE_ERROR, cause, "Transaction log write failed, will retry (retry %d of %d)", attempt + 1, maxRetries);
      if (retryWait > 0) {
        try {
          wait(retryWait);
        } catch (InterruptedException e) {
          // The interrupt status is cleared before the interruption is reported as an IOException.
          Thread.currentThread();
          Thread.interrupted();
          throw new IOException("Interrupted");
        }
      }
      return attempt + 1;
    }
    // IOException and RuntimeException are rethrown unchanged; any other Throwable is wrapped in
    // an IOException.
    if (cause instanceof IOException)  {
      throw(IOException)cause;
    } else if (cause instanceof RuntimeException) {
      throw (RuntimeException)cause;
    }
    throw new IOException(cause);
  }

  public void addDocument(IngestDocument doc) throws IOException {
    addDocument(LuceneUtils.toIndexedId(doc.getId()), doc);
  }

  public void addDocument(BytesRef id, IngestDocument doc) throws IOException {
    // The frame is built once, outside the loop, so the same frame object is handed to every
    // attempt.
    if (id.length == DOC_ID_LENGTH) {
      FrameOutputStream frame = store.startFrame(ADD_DOCUMENT_FRAME);
      frame.write(id.bytes, id.offset, id.length);
      frame.writeDocument(doc);
      int attempt = 1;
      while (true) {
        try {
          writeFrame(frame);
          break;
        } catch (Throwable e) {
          attempt = retry(e, attempt);
        }
      }
    } else {
      throw new IllegalArgumentException("Document Id Length Invalid: " + id.length);
    }
  }

  public void deleteDocument(String id) throws IOException {
    deleteDocument(LuceneUtils.toIndexedId(id));
  }

  public void deleteDocument(BytesRef id) throws IOException {
    if (id.length == DOC_ID_LENGTH) {
      FrameOutputStream frame = store.startFrame(DEL_DOCUMENT_FRAME);
      frame.write(id.bytes, id.offset, id.length);
      frame.flush();
      int attempt = 1;
      while (true) {
        try {
          writeFrame(frame);
          break;
        } catch (Throwable e) {
          attempt = retry(e, attempt);
        }
      }
    } else {
      throw new IllegalArgumentException("Document Id Length Invalid: " + id.length);
    }
  }

  /**
   * No id check applies here; the query is serialized as an object.
   */
  public void deleteByQuery(Query query) throws IOException {
    FrameOutputStream frame = store.startFrame(DEL_QUERY_FRAME);
    frame.writeObject(query);
    int attempt = 1;
    while (true) {
      try {
        writeFrame(frame);
        break;
      } catch (Throwable e) {
        attempt = retry(e, attempt);
      }
    }
  }
  
  /**
   * The current file is synced and rotated only when its position exceeds maxSize. The result is
   * the new id, or -1 when no file is open, the file is under the limit, or the sync fails. The
   * old file is closed in finally, after the lock is released, so a slow close does not block
   * writers.
   */
  public long prepareCheckpoint(long maxSize) {
    TransactionOutput previous = null;
    String name = null;
    try {
      synchronized (this) {
        if (out != null) {
          long pos = -1;
          try {
            out.sync();
            pos = out.getPos();
          } catch (IOException e) {
            log.error(IndexEngineError.LOG_WRITE_ERROR, e, "Failed to flush transaction log: %s", e.getMessage());
            return -1;
          }
          // For example, a limit of 67108864 with a position of 70000000 rotates the file, while a
          // position exactly equal to the limit does not.
          if (pos > maxSize) {
            name = getName(checkpointId);
            previous = out;
            checkpoints.add(new Checkpoint(name, pos));
            out = null;
            checkpointId = checkpointId + 1;
            return checkpointId;
          }
        }
        return -1;
      }
    } finally {
      if (previous != null) {
        try {
          previous.close();
        } catch (Throwable e) {
          log.error(IndexEngineError.LOG_WRITE_ERROR, e, "Failed to close transaction log %s: %s", name, e.getMessage());
        }
      }
    }
  }
  
  /**
   * Rotates whenever a file is open, recording it even if getPos or close fails. It returns the
   * current id even when nothing is open, so checkpoint with that id removes every earlier file;
   * an id of 0 removes nothing.
   */
  public synchronized long prepareCheckpoint() {
    if (out != null) {
      String name = getName(checkpointId);
      long pos = -1;
      try {
        pos = out.getPos();
        out.close();
      } catch (Throwable e) {
        log.error(IndexEngineError.LOG_WRITE_ERROR, e, "Failed to close transaction log %s: %s", name, e.getMessage());
      }
      checkpoints.add(new Checkpoint(name, pos));
      out = null;
      checkpointId = checkpointId + 1;
    }
    return checkpointId;
  }
  
  /**
   * Long.MAX_VALUE is above every id, so every recorded file is removed.
   */
  public void truncate() throws IOException {
    checkpoint(Long.MAX_VALUE);
  }
  
  public void checkpoint(long flushId) throws IOException {
    // Ids of zero or less are ignored, which is why callers pass -1 to mean no rotation happened.
    if (flushId > 0) {
      synchronized (this) {
        try {
          Iterator<Checkpoint> iter = checkpoints.iterator();
          while (iter.hasNext()) {
            Checkpoint c = iter.next();
            // For example, flushId 5 removes files 0 through 4 and keeps any file with id 5 or
            // higher.
            if (getCheckpointId(c.name) < flushId) {
              store.remove(c.name);
              iter.remove();
            }
          }
        } catch (IOException e) {
          log.error(IndexEngineError.LOG_WRITE_ERROR, e, "Failed to checkpoint transaction log: %s", e.getMessage());
        }
      }
    }
  }

  @Override
  public synchronized void close() throws IOException {
    if (out != null) {
      out.close();
      out = null;
    }
  }

  /**
   * Files are sorted by numeric id, not by name: "log_z" (35) comes before "log_10" (36), although
   * the names sort the other way. The next id is set above the highest found, so new writes never
   * append to an existing file; empty storage gives id 0 and a size of 0.
   */
  public synchronized long initialize() throws IOException {
    if (out != null) {
      out.close();
      out = null;
    }

    checkpointId = 0;
    checkpoints.clear();

    long size = 0;
    Checkpoint[] logs = store.list(filePrefix);
    Arrays.sort(logs, LOG_COMPARATOR);
    for (Checkpoint c : logs) {
      checkpoints.add(c);
      checkpointId = getCheckpointId(c.name) + 1;
      size += c.size;
    }
    return size;
  }

  public synchronized <T extends TransactionReceiver> T initialize(T receiver) throws IOException {
    initialize();
    return recover(receiver);
  }

  public synchronized <T extends TransactionReceiver> T recover(T receiver) throws IOException {
    // Sizes accumulate into base, so progress keeps growing across files; for example, with files
    // of 100 and 50 bytes, a frame ending at 20 in the second file reports 120.
    if (checkpoints.size() > 0) {
      long base = 0;
      for (Checkpoint checkpoint : checkpoints) {
        recover(base, checkpoint, receiver);
        base += checkpoint.size;
      }
    }
    return receiver;
  }
  
  private synchronized void recover(long base, Checkpoint checkpoint, TransactionReceiver receiver) throws IOException {
    TransactionInput input = store.open(checkpoint.name);
    try {
      log.info("Recovering From Transaction Log: %s", input);
      // A read or dispatch error is logged and the input reset, and the loop goes on; only
      // AlreadyClosedException aborts the replay.
      while (input.sync()) {
        try {
          byte frameId = input.readFrameId();
          switch (frameId) {
            case ADD_DOCUMENT_FRAME:
              readAddDocument(base, input, receiver);
              break;
            case DEL_DOCUMENT_FRAME:
              readDeleteDocument(base, input, receiver);
              break;
            case DEL_QUERY_FRAME:
              readDeleteQuery(base, input, receiver);
              break;
            default:
              throw new IOException("Unexpected Frame Header: 0x" + Integer.toHexString(frameId & 0xFF));
          }
        } catch (AlreadyClosedException e) {
          throw e;
        } catch (Exception e) {
          log.error(IndexEngineError.LOG_READ_ERROR, e, "Read error while processing transaction log: %s", e.getMessage());
          input.reset();
        }
      }
    } finally {
      input.close();
    }
  }
  
  /**
   * Receiver failures are logged and skipped, so one bad operation does not stop replay; the
   * progress value is the position after the frame's content has been read.
   */
  private void readAddDocument(long base, TransactionInput in, TransactionReceiver receiver) throws IOException {
    BytesRef id = in.readId();
    IngestDocument doc = in.readDocument();
    try {
      receiver.add(base + in.getPos(), id, doc);
    } catch (AlreadyClosedException e) {
      throw e;
    } catch (Exception e) {
      log.error(IndexEngineError.LOG_PROCESS_ERROR, e, "Failed to process document add: %s", e.getMessage());
    }
  }

  private void readDeleteDocument(long base, TransactionInput in, TransactionReceiver receiver) throws IOException {
    BytesRef id = in.readId();
    try {
      receiver.delete(base + in.getPos(), id);
    } catch (AlreadyClosedException e) {
      throw e;
    } catch (Exception e) {
      log.error(IndexEngineError.LOG_PROCESS_ERROR, e, "Failed to process document delete: %s", e.getMessage());
    }
  }

  private void readDeleteQuery(long base, TransactionInput in, TransactionReceiver receiver) throws IOException {
    Query query = in.readObject(Query.class);
    try {
      receiver.delete(base + in.getPos(), query);
    } catch (AlreadyClosedException e) {
      throw e;
    } catch (Exception e) {
      log.error(IndexEngineError.LOG_PROCESS_ERROR, e, "Failed to process query delete: %s", e.getMessage());
    }
  }
  
  /**
   * Orders log files by the numeric checkpoint id parsed from their names.
   */
  private static final class LogComparator implements Comparator<Checkpoint> {

    @Override
    public int compare(Checkpoint a, Checkpoint b) {
      return Long.compare(getCheckpointId(a.name), getCheckpointId(b.name));
    }
  }

}
