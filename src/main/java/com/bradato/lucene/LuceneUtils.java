package com.bradato.lucene;

import com.bradato.lucene.analysis.BradatoAnalyzer;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.session.ChannelClosedException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.lucene.LucenePackage;
import org.apache.lucene.index.BradatoIndexWriter;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;

/**
 * Various useful Lucene-related methods.
 */
public final class LuceneUtils {
  private static final BradatoLogger log = BradatoLogger.getLogger(LuceneUtils.class);

  /**
   * Binary units used by formatBytes and dataRate, so 1K is 1024 bytes.
   */
  private static final long KILOBYTE = 1024L;
  private static final long MEGABYTE = 1024L * KILOBYTE;
  private static final long GIGABYTE = 1024L * MEGABYTE;
  private static final AtomicLong leakedReaders = new AtomicLong(0);
  private static final Package LUCENE_PACKAGE = LucenePackage.get();
  public static final String INDEX_DIR = "index";
  public static final String REALTIME_DIR = "rtf";
  
  /**
   * A string of the highest char value, which sorts after normal text, so it can be used as an
   * upper bound.
   */
  public static final String BIG_STRING = "\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF";
  
  /**
   * The name of the sort field used for stream queries
   */
  public static final String STREAM_SORT_FIELD = "$streamsort";
  
  /** Count of the number of currently open Lucene IndexReaders for OOM debugging */
  public static final AtomicLong INDEX_READERS = new AtomicLong(0);

  private static final long BYTE_MASK = 0xffL;


  private LuceneUtils() {
    // No instances
  }

  /**
   * Converts Lucene's nanosecond time differential to milliseconds. The milliseconds
   * returned will never be negative.
   *
   * @param nanos
   * @return The milliseconds of the passed nanoseconds or 0 if the passed nanoseconds was negative.
   */
  public static long nanosToMillis(long nanos) {
    // Negative nanosecond values are clamped to 0, so a clock that steps backwards never gives a
    // negative duration.
    return Math.max(0, TimeUnit.NANOSECONDS.toMillis(nanos));
  }

  /**
   * Return a configured IndexWriterConfig object.
   *
   * @param schema
   *          The index schema to configure for
   *
   * @return A new IndexWriterConfig object.
   */
  public static IndexWriterConfig getIndexWriterConfig(IndexSchema schema) {
    BradatoAnalyzer analyzer = new BradatoAnalyzer(schema);
    IndexWriterConfig ret = new IndexWriterConfig(analyzer);
    // Closing the writer does not commit, so unsaved changes are lost unless commit is called
    // first.
    ret.setCommitOnClose(false);
    return ret;
  }

  /**
   * Returns the Lucene Version object to use.
   *
   * @return the Lucene Version object to use.
   */
  public static Version getLuceneVersion() {
    return Version.LUCENE_5_1_0;
  }

  /**
   * A standard hash function used on ints to get a better value distribution from ints.
   *
   * @param key
   * @return The improved hash.
   */
  public static int hash(int key) {
    // An integer bit mixing sequence. The final unsigned shift clears the sign bit, so the result
    // is never negative and can be used directly as an array index.
    key = ~key + (key << 15);
    key = key ^ (key >>> 12);
    key = key + (key << 2);
    key = key ^ (key >>> 4);
    key = key * 2057;
    key = key ^ (key >>> 16);
    key = key >>> 1;
    return key;
  }


  /**
   * Creates the internal ID term for the given internal ID.
   */
  public static Term createInternalId(BytesRef id) {
    return new Term(LuceneConstants.UID_TERM.field(), id);
  }

  /**
   * Converts the passed integer which represents a percent- 100x the item - to a boost value that
   * Lucene expects.
   *
   * @param value
   *          The 100x percent to convert to a boost value
   * @return The Lucene boost value to use
   */
  public static float toLuceneBoost(int value) {
    // For example, 150 gives a boost of 1.5f.
    return (float)value * 0.01f;
  }

  /**
   * Convert a string ID to an index ID. The string is of arbitrary length
   * so we hash it to generate a canonical 16-byte binary representation.
   * 
   * @param id The id to convert
   * @return The byte ref representation of the ID
   */
  public static BytesRef toIndexedId(String id) {
    // The MD5 digest is always 16 bytes, whatever the length of the id, but two different ids can
    // in theory map to the same value.
    return new BytesRef(DigestUtils.md5(id));
  }

  /**
   * Returns a Lucene reader for the passed index commit point. The reader should be closed
   * using the {@link #decref(Class, IndexReader)} method.
   * @param module The module that is being reported to the index reader tracker
   * @param commit The commit point to open
   * @return The Lucene IndexReader
   * @throws IOException
   *           if an error occurs.
   */
  @SuppressWarnings("rawtypes")
  public static final DirectoryReader getReader(Class module, IndexCommit commit) throws IOException {
    // Every reader returned here is counted and tracked, so it must be released through decref for
    // the counts to stay right.
    DirectoryReader reader = DirectoryReader.open(commit);
    
    newRef(module, reader);
    
    return reader;
  }

  /**
   * Returns a Lucene reader for the passed directory. The reader should be closed using the
   * {@link #decref(Class, IndexReader)} method.
   * @param module The module that is being reported to the index reader tracker
   * @param dir The directory that contains the Lucene index to open
   * @return The Lucene IndexReader
   * @throws IOException
   *           if an error occurs.
   */
  @SuppressWarnings("rawtypes")
  public static final DirectoryReader getReader(Class module, Directory dir) throws IOException {
    DirectoryReader reader = DirectoryReader.open(dir);
    
    newRef(module, reader);
    
    return reader;
  }

  /**
   * Reopens a Lucene reader at the passed commit point, or at the latest commit if none is given.
   * If nothing changed, the passed reader is returned. The reader should be closed using the
   * {@link #decref(Class, IndexReader)} method.
   * @param module The module that is being reported to the index reader tracker
   * @param reader The previous reader to be reopened (NOT decremented by this method)
   * @param commit The commit point to open
   * @return The Lucene IndexReader
   * @throws IOException if an error occurs.
   */
  @SuppressWarnings("rawtypes")
  public static final DirectoryReader reopen(Class module, DirectoryReader reader, IndexCommit commit) throws IOException {
    // When commit is null this opens the latest commit point.
    DirectoryReader newReader = commit != null
        ? DirectoryReader.openIfChanged(reader, commit)
        : DirectoryReader.openIfChanged(reader);

    // openIfChanged returns null when nothing has changed. The old reader is then returned without
    // a new count, and the caller keeps its existing reference.
    if (newReader == null) {
      return reader;
    } else {
      newRef(module, newReader);
      return newReader;
    }
  }

  /**
   * Returns a Lucene reader for the passed BradatoIndexWriter. The reader should be closed using
   * the {@link #decref(Class, IndexReader)} method.
   * @param module The module that is being reported to the index reader tracker
   * @param writer The writer that the reader is needed for
   * @return The Lucene IndexReader
   * @throws IOException
   *           if an error occurs.
   */
  @SuppressWarnings("rawtypes")
  public static DirectoryReader getReader(Class module, BradatoIndexWriter writer) throws IOException {
    DirectoryReader reader = writer.openReader();
    
    newRef(module, reader);
    
    return reader;
  }

  /**
   * Flushes the pending writes and reopens a Lucene reader for the BradatoIndexWriter.
   * If nothing changed, the passed reader is returned. The reader should be closed 
   * using the {@link #decref(Class, IndexReader)} method.
   * @param module The module that is being reported to the index reader tracker
   * @param reader The previous reader to be reopened (NOT decremented by this method)
   * @param writer The writer for the index to reopen the reader on
   * @return The Lucene IndexReader
   * @throws IOException if an error occurs.
   */
  @SuppressWarnings("rawtypes")
  public static final DirectoryReader flush(Class module, DirectoryReader reader, BradatoIndexWriter writer) throws IOException {
    // The true argument applies deletes, so the new reader sees every write made so far by the
    // writer.
    DirectoryReader newReader = DirectoryReader.openIfChanged(reader, writer, true);

    if (newReader == null) {
      return reader;
    } else {
      newRef(module, newReader);
      return newReader;
    }
  }

  /**
   * Reopens a Lucene reader for the BradatoIndexWriter. If nothing changed, the passed reader
   * is returned. The reader should be closed using the
   * {@link #decref(Class, IndexReader)} method.
   * @param module The module that is being reported to the index reader tracker
   * @param reader The previous reader to be reopened (NOT decremented by this method)
   * @param writer The writer that the reader is needed for
   * @return The Lucene IndexReader
   * @throws IOException if an error occurs.
   */
  @SuppressWarnings("rawtypes")
  public static final DirectoryReader reopen(Class module, DirectoryReader reader, BradatoIndexWriter writer) throws IOException {
    DirectoryReader newReader = writer.openReaderIfChanged(reader);

    if (newReader == null) {
      return reader;
    } else {
      newRef(module, newReader);
      return newReader;
    }
  }

  /**
   * Keyed by identity on the reader's combined core and deletes key, so two readers with the same
   * key take one slot and the later one replaces the earlier.
   */
  private static Map<Object, IndexReader> READERS = new IdentityHashMap<Object, IndexReader>();
  /**
   * Highest number of cause links looked at when walking an exception's cause chain.
   */
  private static final int MAX_CAUSE_LINKS = 100; 
  
  /**
   * Adds reader to the list of open readers and increments the number of open readers
   * @param module The module being reported
   * @param reader The index reader to report
   */
  public static void newRef(@SuppressWarnings("rawtypes") Class module, IndexReader reader) {
    // The count goes up first. Lucene does not incRef here, because the reader starts with a
    // reference count of 1 from when it was opened.
    INDEX_READERS.incrementAndGet();
    synchronized (READERS) {
      READERS.put(reader.getCombinedCoreAndDeletesKey(), reader);
    }
  }
  
  private static void incRef(String module, IndexReader reader) {
    reader.incRef();
    INDEX_READERS.incrementAndGet();
  }
  
  private static void decRef(String module, IndexReader reader) throws IOException {
    reader.decRef();
    INDEX_READERS.decrementAndGet();

    // The reader is only dropped from tracking when its last reference is released. Earlier
    // decrements just lower the count.
    if (reader.getRefCount() == 0) {
      synchronized (READERS) {
        READERS.remove(reader.getCombinedCoreAndDeletesKey());
      }
    }
  }

  /**
   * Returns the live values view of the map. The lock is let go on return, so a caller iterating
   * it can race with newRef and decRef.
   */
  public static Collection<IndexReader> openReaders() {
    synchronized (READERS) {
      return READERS.values();
    }
  }

  /**
   * Increase the reference count for use of the referenced reader.
   *
   * @param <T>
   *          The type of the reader.
   * @param reader
   *          The reader to increase the refcount on. Can be null.
   * @return The passed reader OR null if the reader was null or already closed.
   */
  public static final <T extends IndexReader> T incref(@SuppressWarnings("rawtypes") Class module, T reader) {
    // A reader that has already been closed gives null, not an exception, so callers must check
    // the result for null.
    if (reader != null) {
      try {
        incRef(module.getSimpleName(), reader);
        return reader;
      } catch (AlreadyClosedException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Decrease the reference count for use of the passed reader.
   *
   * @param <T>
   *          The type of the reader.
   * @param reader
   *          The reader to close. Can be null
   * @return Always returns null in order to facilitate error-safe nulling of references.
   */
  public static final <T extends IndexReader> T decref(@SuppressWarnings("rawtypes") Class module, T reader) {
    // Failures are logged and not thrown. The caller can always write ref = decref(...).
    if (reader != null) {
      try {
        decRef(module.getSimpleName(), reader);
      } catch (AlreadyClosedException e) {
        log.warn(IndexEngineError.CLOSE_FAILED, "Failed to close index reader: already closed");
      } catch (IOException e) {
        // If the refcount is still above zero after a failure, the reader is counted as leaked.
        checkForLeak(reader);
        log.warn(IndexEngineError.CLOSE_FAILED, e, "Failed to close index reader: refcount=%d", reader.getRefCount());
      } catch (RuntimeException e) {
        checkForLeak(reader);
        log.warn(IndexEngineError.CLOSE_FAILED, e, "Failed to close index reader: %s", e.getMessage());
      }
    }
    return null;
  }

  /**
   * @see #decref(Class, IndexReader)
   */
  public static final <T extends IndexReader> T close(@SuppressWarnings("rawtypes") Class module, T reader) {
    return decref(module, reader);
  }

  private static final void checkForLeak(IndexReader reader) {
    if (reader.getRefCount() > 0) {
      leakedReaders.incrementAndGet();
      log.warn(IndexEngineError.CLOSE_FAILED, "Failed to close index reader: refcount=%d",
          Integer.valueOf(reader.getRefCount()));
    }
  }

  /**
   * Resets the leaked reader count and reference count to 0. For testing only.
   */
  protected static void resetLeakedReaders() {
    leakedReaders.set(0);
    INDEX_READERS.set(0);
    synchronized (READERS) {
      READERS.clear();
    }
  }

  protected static long getLeakedReaders() {
    return leakedReaders.get();
  }

  protected static long getReaderRefCount() {
    return INDEX_READERS.get();
  }

  /**
   * For example, 1536 gives "1.5K". Values under 1024 are printed with no unit.
   */
  public static String formatBytes(long bytes) {
    if (bytes < KILOBYTE) {
      return Long.toString(bytes);
    }
    if (bytes < MEGABYTE) {
      return String.format("%.1fK", ((double) bytes) / ((double) KILOBYTE));
    }
    if (bytes < GIGABYTE) {
      return String.format("%.1fM", ((double) bytes) / ((double) MEGABYTE));
    }
    return String.format("%.1fG", ((double) bytes) / ((double) GIGABYTE));
  }
  
  public static String dataRate(long bytes, long ms) {
    // A zero duration gives 0 B/s so there is no division by zero. For example, 2048 bytes over
    // 1000 ms gives "2 KiB/s". A very large byte count can overflow when multiplied by 1000.
    long bps = ms != 0L ? bytes * 1000L / ms : 0L;
    if (bps > GIGABYTE) {
      return String.format("%.1f GiB/s", ((double) bps) / ((double) GIGABYTE));
    }
    if (bps > MEGABYTE) {
      return String.format("%.1f MiB/s", ((double) bps) / ((double) MEGABYTE));
    }
    if (bps > KILOBYTE) {
      return Long.toString(bps/KILOBYTE) + " KiB/s";
    }
    // Only a negative rate, from negative input, gives "NA".
    if (bps > -1) {
      return Long.toString(bps) + " B/s";
    }
    return "NA";
  }
  
  /**
   * True only when an SSLException has a SocketException somewhere in its cause chain. The walk
   * stops if a cause points back to itself.
   */
  private static boolean isSSLSocketException(IOException iox) {
    Throwable t = null;
    Throwable pt = null;
    int n = 0;
    if(iox != null && iox instanceof SSLException) {
      t = iox.getCause();
      // Walk the cause chain, bounded to guard against cycles
      while(t != null && t != pt && n++ < MAX_CAUSE_LINKS && !(t instanceof SocketException)) {
        pt = t;
        t = t.getCause();
      }
    }
    return t != null && t instanceof SocketException;
  }
  
  public static boolean isConnectionError(IOException e) {
    // Check for SocketException which can occur from an SSL exception too
    if(isSSLSocketException(e)) {
      return true;
    }
    // Check for ChannelClosedException
    if(e instanceof ChannelClosedException) {
      return true;
    }
    // Check for SocketException
    if(e instanceof SocketException) {
      return true;
    }
    // Fall back on checking specific connection error message strings
    String message = e.getMessage();
    // Exact matches on these JDK socket messages. Any other wording, or a null message, is not
    // treated as a connection error.
    return "Broken pipe".equals(message) ||
        "Connection reset".equals(message) ||
        "Connection timed out".equals(message) ||
        "Connection reset by peer".equals(message);
  }

  /**
   * Returns unique name for index reader. Useful in tracking down refcount issues
   * @param reader The index reader
   * @return The Unique reader name
   */
  public static String getName(IndexReader reader) {
    if (reader instanceof SegmentReader) {
      return ((SegmentReader)reader).getSegmentName();
    }
    // Readers opened from an NRT writer may not support getIndexCommit, so this falls back to
    // toString.
    if (reader instanceof DirectoryReader) {
      try {
      IndexCommit commit = ((DirectoryReader)reader).getIndexCommit();
        return commit.getSegmentsFileName();
      } catch (IOException e) {
        return reader.toString();
      } catch (UnsupportedOperationException e) {
        return reader.toString();
      }
    }
    return reader.toString();
  }
  
  public static String getVersion() {
    return LUCENE_PACKAGE.getImplementationVersion();
  }

  /**
   * Return the non-empty leaf reader segments that compose this top index reader.
   * @param reader The index reader
   * @return The leaf reader segments
   */
  public static LeafReader[] getSegments(IndexReader reader) {
    List<LeafReader> retVal = new ArrayList<>();
    collectSegments(retVal,reader);
    return retVal.size() == 0 ? new LeafReader[0] : retVal.toArray(new LeafReader[retVal.size()]);
  }

  private static void collectSegments(List<LeafReader> readers, IndexReader reader) {
    List<LeafReaderContext> leaves = reader.leaves();
    for(LeafReaderContext ctx : leaves) {
      LeafReader r = ctx.reader();
      // Segments with no documents are left out.
      if(r.maxDoc() > 0) {
        readers.add(r);
      }
    }
  }


  /**
   * Returns the first line of the given exception's message, or the simple name of the exception class if there is no message.
   * @param e The exception
   * @return The first line of the exception message
   */
  public static String getMessage(Throwable e) {
    // For example, "a\nb" gives "a". A null message gives the simple class name.
    String message = e.getMessage();
    if (message != null) {
      int nl = message.indexOf('\n');
      
      if (nl < 0) {
        return message;
      }
      return message.substring(0, nl);
    } else {
      return e.getClass().getSimpleName();
    }
  }
}
