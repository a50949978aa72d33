/*
 * Holds the tunable settings of one index zone: its namespace-qualified name, real-time field
 * options, RAM buffering, flush, merge, optimize, compression and transaction-log limits, each
 * with a default and a plain setter. getIndexWriterConfig turns these values into a Lucene
 * IndexWriterConfig. It supplies a segment warmer, a codec that is handed this config, and a merge
 * policy that wraps either a TieredMergePolicy or NoMergePolicy inside a BradatoMergePolicy.
 * Static helpers build fully qualified zone names and check zone and namespace names.
 */
package com.bradato.lucene.index;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.codecs.bradato50.Bradato50Codec;
import com.bradato.lucene.store.BradatoDirectory;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.store.Directory;

/**
 * Various configuration properties for an index zone.
 */
public class ZoneConfig
{
  /**
   * Name given to a zone constructed with a null name, and to the zone created when an index
   * configures none.
   */
  public static final String DEFAULT_ZONE_NAME = "default";
  
  public static enum UpdateGranularity
  {
    // Real-Time fields are updated at the 'document', rather then the 'field' level.
    // This is the default behavior.
    DOCUMENT,
    
    // Real-Time fields are updated at the 'field' level; no separate real-time
    // field index is kept for the zone.
    FIELD;
  }
  
  public static enum CompressionMode
  {
    off,
    fast,
    fastRead,
    high;
  }
  
  /** Default max number of threads to allow Lucene to use. */
  private static final int DEFAULT_MAX_INDEX_THREADS = 8;
  
  /**
   * The default amount of RAM, in MB, used to buffer documents in the indexer before flushing.
   */
  private static final double DEFAULT_RAM_BUFFER_SIZE_MB = 64;
  
  /**
   * Default maximum number of documents buffered before a flush.
   */
  private static final int DEFAULT_MAX_BUFFERED_DOCS = 10000;  
  
  /** 
   * The maximum amount of memory that any single thread is allowed to use before a flush is 
   * forced.  This is in MB.
   */
  private static final int DEFAULT_THREAD_MAX_BUFFER_SIZE = 1945;  
  
  /** Default max RAM size for transaction log buffering.  This is in MB. */
  private static final int DEFAULT_TLOG_BUFFER_SIZE_MB = 128;
  
  /** The zone's namespace, name and fully qualified name. */
  private final String namespace, name, fqn;
  
  private boolean hidden = false;
  private boolean realTimeFields = true;
  private UpdateGranularity updateGranularity = UpdateGranularity.DOCUMENT;
  
  /**
   * RAM buffer in MB, passed to IndexWriterConfig.setRAMBufferSizeMB.
   */
  private double bufferSize = DEFAULT_RAM_BUFFER_SIZE_MB;
  /**
   * Per-thread hard limit in MB, passed to setRAMPerThreadHardLimitMB. Lucene rejects values of 0
   * or less and of 2048 or more, and the default of 1945 stays under that cap.
   */
  private int threadMaxBufferSize = DEFAULT_THREAD_MAX_BUFFER_SIZE;
  private long flushInterval = 0;
  private int flushCacheSize = 16;
  private int flushCacheMaxSegmentSize = 6;
  
  /**
   * Largest merged segment in MB, handed to both the tiered policy and BradatoMergePolicy; the
   * default of 5120 MB is 5 GB.
   */
  private int segmentSizeMax = 5120;
  /**
   * The tiered policy treats segments smaller than this many MB as being this size when it ranks
   * merges.
   */
  private int segmentSizeFloor = 2;
  private int segmentsPerTier = 10;
  private int segmentsPerMerge = 10;
  /**
   * Used twice: as the tiered policy's limit for explicit forced merges and as
   * BradatoMergePolicy's optimize limit.
   */
  private int segmentsPerOptimize = 30;
  private double expungeDeletesRatio = 0.1;
  private double mergeDeletesFactor = 2.0;
  private int maxMergeCount = -1;
  private int maxMergeThreads = -1;
  private int maxIndexThreads = DEFAULT_MAX_INDEX_THREADS;
  /**
   * When false, NoMergePolicy takes the place of the tiered policy inside the wrapper.
   */
  private boolean backgroundMerge = true;
  private boolean backgroundOptimize = false;
  private int optimizeMaxSegments = 5;
  private int maxBufferedDocs = DEFAULT_MAX_BUFFERED_DOCS;
  private CompressionMode storedFieldsCompression = CompressionMode.off;
  private int termVectorsChunkSize = 4096;
  
  private boolean transactionLog = true;
  private long transactionLogRetryWait = 100;
  private int transactionLogMaxRetries = 3;
  private int transactionLogBufferSize = DEFAULT_TLOG_BUFFER_SIZE_MB;
  
  public ZoneConfig(String name)
  {
    this(null, name);
  }

  /**
   * A null name becomes DEFAULT_ZONE_NAME, and the fqn is fixed here. For example, namespace "ns"
   * and name "a" give "ns/a", while a null namespace gives just "a".
   */
  public ZoneConfig(String namespace, String name)
  {
    this.namespace = namespace;
    this.name = (name != null) ? name : DEFAULT_ZONE_NAME;
    this.fqn = getZoneName(this.namespace, this.name);
  }
  
  public String name()
  {
    return this.name;
  }
  
  public String namespace()
  {
    return this.namespace;
  }
  
  public String fqn()
  {
    return this.fqn;
  }
  
  public boolean isHidden()
  {
    return hidden;
  }
  
  public void setHidden(boolean value)
  {
    this.hidden = value;
  }
  
  public boolean isTransactionLog()
  {
    return this.transactionLog;
  }
  
  public void setTransactionLog(boolean value)
  {
    this.transactionLog = value;
  }
  
  public int getTransactionLogBufferSize()
  {
    return transactionLogBufferSize;
  }
  
  public void setTransactionLogBufferSize(int value)
  {
    this.transactionLogBufferSize = value;
  }
  
  public int getTransactionLogMaxRetries()
  {
    return transactionLogMaxRetries;
  }
  
  public void setTransactionLogMaxRetries(int value)
  {
    this.transactionLogMaxRetries = value;
  }
  
  public long getTransactionLogRetryWait()
  {
    return this.transactionLogRetryWait;
  }
  
  public void setTransactionLogRetryWait(long value)
  {
    this.transactionLogRetryWait = value;
  }
  
  public boolean isRealTimeFields()
  {
    return this.realTimeFields;
  }
  
  public void setRealTimeFields(boolean value)
  {
    this.realTimeFields = value;
  }
  
  public UpdateGranularity getUpdateGranularity()
  {
    return updateGranularity;
  }

  public void setUpdateGranularity(UpdateGranularity granularity)
  {
    this.updateGranularity = granularity;
  }

  /**
   * FIELD granularity never keeps a separate real-time field index, even when realTimeFields is
   * true; under DOCUMENT the flag alone decides.
   */
  public boolean containsRealTimeFieldIndex()
  {
    if (UpdateGranularity.FIELD == updateGranularity)
    {
      return false;
    }
    return realTimeFields;
  }

  public long getFlushInterval()
  {
    return this.flushInterval;
  }
  
  public void setFlushInterval(long value)
  {
    this.flushInterval = value;
  }
  
  public int getFlushCacheSize()
  {
    return this.flushCacheSize;
  }
  
  public void setFlushCacheSize(int value)
  {
    this.flushCacheSize = value;
  }
  
  public int getFlushCacheMaxSegmentSize()
  {
    return this.flushCacheMaxSegmentSize;
  }
  
  public void setFlushCacheMaxSegmentSize(int value)
  {
    this.flushCacheMaxSegmentSize = value;
  }
  
  public double getBufferSize()
  {
    return this.bufferSize;
  }
  
  public void setBufferSize(double value)
  {
    this.bufferSize = value;
  }
  
  public int getThreadMaxBufferSize()
  {
    return this.threadMaxBufferSize;
  }
  
  public void setThreadMaxBufferSize(int value)
  {
    this.threadMaxBufferSize = value;
  }
  
  public int getMaxMergeCount()
  {
    return this.maxMergeCount;
  }
  
  public void setMaxMergeCount(int value)
  {
    this.maxMergeCount = value;
  }
  
  public int getMaxMergeThreads()
  {
    return this.maxMergeThreads;
  }
  
  public void setMaxMergeThreads(int value)
  {
    this.maxMergeThreads = value;
  }
  
  public CompressionMode getStoredFieldsCompression()
  {
    return this.storedFieldsCompression;
  }

  public void setStoredFieldsCompression(CompressionMode value)
  {
    this.storedFieldsCompression = value;
  }

  public int getTermVectorsChunkSize()
  {
    return this.termVectorsChunkSize;
  }

  public void setTermVectorsChunkSize(int value)
  {
    this.termVectorsChunkSize = value;
  }

  public int getMaxBufferedDocs()
  {
    return this.maxBufferedDocs;
  }

  public void setMaxBufferedDocs(int value)
  {
    this.maxBufferedDocs = value;
  }

  public boolean isBackgroundMerge()
  {
    return backgroundMerge;
  }

  public void setBackgroundMerge(boolean value)
  {
    this.backgroundMerge = value;
  }
  
  public boolean isBackgroundOptimize()
  {
    return this.backgroundOptimize;
  }
  
  public void setBackgroundOptimize(boolean value)
  {
    this.backgroundOptimize = value;
  }
  
  public int getOptimizeMaxSegments()
  {
    return this.optimizeMaxSegments;
  }
  
  public void setOptimizeMaxSegments(int value)
  {
    this.optimizeMaxSegments = value;
  }
  
  public int getMaxIndexThreads()
  {
    return maxIndexThreads;
  }

  public void setMaxIndexThreads(int value)
  {
    this.maxIndexThreads = value;
  }
  
  public int getSegmentSizeMax()
  {
    return segmentSizeMax;
  }
  
  public void setSegmentSizeMax(int value)
  {
    this.segmentSizeMax = value;
  }
  
  public int getSegmentSizeFloor()
  {
    return this.segmentSizeFloor;
  }
  
  public void setSegmentSizeFloor(int value)
  {
    this.segmentSizeFloor = value;
  }
  
  public int getSegmentsPerTier()
  {
    return segmentsPerTier;
  }
  
  public void setSegmentsPerTier(int value)
  {
    this.segmentsPerTier = value;
  }
  
  public int getSegmentsPerMerge()
  {
    return segmentsPerMerge;
  }
  
  public void setSegmentsPerMerge(int value)
  {
    this.segmentsPerMerge = value;
  }
  
  public int getSegmentsPerOptimize()
  {
    return segmentsPerOptimize;
  }
  
  public void setSegmentsPerOptimize(int value)
  {
    this.segmentsPerOptimize = value;
  }
  
  public double getExpungeDeletesRatio()
  {
    return expungeDeletesRatio;
  }
  
  public void setExpungeDeletesRatio(double value)
  {
    this.expungeDeletesRatio = value;
  }
  
  public double getMergeDeletesFactor()
  {
    return mergeDeletesFactor;
  }
  
  public void setMergeDeletesFactor(double value)
  {
    this.mergeDeletesFactor = value;
  }
  
  /**
   * Uses the configured maxIndexThreads as the thread-state limit.
   */
  public IndexWriterConfig getIndexWriterConfig(IndexCore core)
  {
    return getIndexWriterConfig(core, maxIndexThreads);
  }

  /**
   * Warms the files of each newly merged segment when it lives in an BradatoDirectory; other
   * readers and directories are left alone.
   */
  private static final class Warmer extends IndexWriter.IndexReaderWarmer
  {
    @Override
    public void warm(LeafReader reader) throws IOException
    {
      if (reader instanceof SegmentReader)
      {
        final SegmentReader s = (SegmentReader) reader;
        final Directory d = s.directory();
        if (d instanceof BradatoDirectory)
        {
          ((BradatoDirectory) d).warm(s.getSegmentInfo().files());
        }
      }
    }
  }
  
  /**
   * Starts from the schema-based writer config and then overrides it. Compound files are turned
   * off here for flushed segments and in the tiered policy for merged ones. commitOnClose is
   * false, so closing the writer does not commit and commits must be made explicitly. Reader
   * pooling keeps segment readers open for reuse, and maxThreads caps the concurrent indexing
   * thread states.
   */
  public IndexWriterConfig getIndexWriterConfig(IndexCore core, int maxThreads)
  {
    final IndexWriterConfig iwc = LuceneUtils.getIndexWriterConfig(core.getSchema());
    iwc.setMergedSegmentWarmer(new Warmer());
    iwc.setUseCompoundFile(false);
    iwc.setCommitOnClose(false);
    iwc.setReaderPooling(true);
    iwc.setCodec(new Bradato50Codec(core.getSchema(), this));
    iwc.setMergePolicy(newMergePolicy());
    iwc.setMergeScheduler(core.newMergeScheduler(this));
    iwc.setRAMBufferSizeMB(bufferSize);
    iwc.setRAMPerThreadHardLimitMB(threadMaxBufferSize);
    iwc.setSimilarity(core.getSimilarity());
    iwc.setMaxThreadStates(maxThreads);
    return iwc;
  }
  
  /**
   * Maps zone settings onto the tiered policy. With defaults this means up to 10 segments per
   * normal merge, 30 per forced merge, merged segments up to 5120 MB, a 2 MB floor, 10 segments
   * per tier, and a weight of 2.0 on reclaiming deletes when merges are ranked.
   */
  protected TieredMergePolicy newTieredMergePolicy()
  {
    final TieredMergePolicy p = new TieredMergePolicy();
    
    p.setMaxMergeAtOnce(segmentsPerMerge);
    p.setMaxMergeAtOnceExplicit(segmentsPerOptimize);
    p.setMaxMergedSegmentMB(segmentSizeMax);
    p.setFloorSegmentMB(segmentSizeFloor);
    p.setSegmentsPerTier(segmentsPerTier);
    p.setNoCFSRatio(0); // Don't ever use compound file.
    p.setReclaimDeletesWeight(mergeDeletesFactor);
    
    return p;
  }
  
  protected MergePolicy newMergePolicy()
  {
    // With background merging off, the inner policy picks no merges of its own, but the wrapper
    // still gets the optimize, size and expunge-deletes settings.
    final MergePolicy p = backgroundMerge ? newTieredMergePolicy() : NoMergePolicy.INSTANCE;
    final BradatoMergePolicy bradatoPolicy = new BradatoMergePolicy(p);
    bradatoPolicy.setMaxOptimizeAtOnce(segmentsPerOptimize);
    bradatoPolicy.setMaxSegmentSizeMB(segmentSizeMax);
    bradatoPolicy.setExpungeDeletesRatio(expungeDeletesRatio);
    return bradatoPolicy;
  }

  /**
   * A separator is added only when a namespace is given, so a namespaced name always contains '/',
   * which checkZoneName rejects.
   */
  public static String getZoneName(String namespace, String name)
  {
    return (namespace == null) ? name : namespace + "/" + name;
  }

  /**
   * Examples: "a.b-c_1" passes; "_a", "a/b", null and the empty string fail. isLetterOrDigit
   * accepts Unicode letters and digits, not just ASCII.
   */
  public static boolean checkZoneName(String name)
  {
    if(name == null || name.length() <= 0) return false;
    // first character must be a letter or digit; the rest may also be '.', '_' or '-'
    if(Character.isLetterOrDigit(name.charAt(0)))
    {
      for(int i=1; i < name.length(); i++)
      {
        final char c = name.charAt(i);
        if(c != '.' && c != '_' && c != '-' && !Character.isLetterOrDigit(c))
        {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * Null means no namespace and is allowed. "index" and "rtf" are reserved in any letter case, and
   * any other value must pass the zone-name rules.
   */
  public static boolean checkNamespaceName(String namespace)
  {
    if(namespace == null) return true;
    if(namespace.equalsIgnoreCase("index")) return false;
    if(namespace.equalsIgnoreCase("rtf")) return false;
    return checkZoneName(namespace);
  }

  @Override
  public String toString()
  {
    return fqn;
  }
}
