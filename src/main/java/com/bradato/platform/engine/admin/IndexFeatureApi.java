/*
 * Gives an administrative view of one index: it tracks Zookeeper state through four Curator path
 * caches (live engines, indexer and searcher membership, and one writer lock per partition) and
 * answers status, wait, unlock and send requests from them. Status is gathered by connecting to
 * every live engine and multiplexing the replies over one shared Selector for up to 30 seconds,
 * then folded into one entry per partition. The result is cached and reused while younger than the
 * caller's maximum age. Storage and content dispatcher operations work only when the instance was
 * built from an IndexFeature.
 */
package com.bradato.platform.engine.admin;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexFileStatus;
import com.bradato.admin.api.IndexPartitionStatus;
import com.bradato.admin.api.IndexSnapshotStatus;
import com.bradato.admin.api.IndexStatus;
import com.bradato.configuration.features.core.Index;
import com.bradato.esb.audit.AuditUtils;
import com.bradato.lucene.store.IndexStorage;
import com.bradato.lucene.util.Closeables;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineTransport;
import com.bradato.platform.engine.config.ContentDispatcherControl;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditWriterApi;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.esb.MessageId;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageUtils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;

/**
 * An API for a specific index
 * 
 */
public class IndexFeatureApi implements Closeable {
  public static final String ENGINE_API_CLIENT_NAME = "IndexFeatureApi";
  
  private static final BradatoLogger log = BradatoLogger.getLogger(IndexFeatureApi.class);
  
  /**
   * Upper bound in ms for one status round in update; engines still registered after 30000 ms are
   * failed with "Request Timeout".
   */
  private static final long STATUS_TIMEOUT = 30_000;
  
  /**
   * Each pass of waitUntilSearchable waits at most this long for a searcher event before status is
   * read again.
   */
  private static final long WAIT_FOR_SEARCHABLE_REPEAT_FREQUENCY = 1000L;
  /**
   * Waiting time accumulated past this many ms produces one progress log line, then the counter
   * drops by the same amount.
   */
  private static final long WAIT_FOR_SEARCHABLE_LOG_FREQUENCY = 60000L;
  
  private final String indexName;
  /**
   * Null when built from an Index, which makes send throw UnsupportedOperationException.
   */
  private final String contentDispatcherUri;
  /**
   * Null when built from an Index, which makes the file and snapshot methods throw
   * UnsupportedOperationException.
   */
  private final IndexStorage storage;
  /**
   * Its monitor is also the one waitForOffline waits on, because its childEvent calls notifyAll
   * after each event.
   */
  private final EngineMap engines;
  private final Membership searchers;
  private final Membership indexers;
  /**
   * Reused by every update call; access is serialized by the lock on this.
   */
  private final Selector selector;
  private final EngineClient client;
  private final int numPartitions;
  
  /**
   * Grows as each cache and the selector is created, so close can release all of them at once.
   */
  private Closeable resources = null;

  /**
   * Written together with lastStatusTime under the lock on this inside getStatus(long).
   */
  private volatile IndexStatus lastStatus = null;
  private long lastStatusTime = -1L;
  
  private final WriterLocks locks;
  
  
  /**
   * Create an API with default URIs based on the feature and its configuration. 
   * @param client for connecting to Zookeeper and sending messages.
   * @param index the Index to interact with.
   */
  public IndexFeatureApi(EngineClient client, IndexFeature index) {
    // Takes the first content dispatcher's external URI and the engines' storage, so both optional
    // features are available.
    this(client, index.getName(), index.getEngines().getNumPartitions(),
        index.getContentDispatchers().get(0).getExternalUri(),
        index.getEngines().getStorage());
  }
  
  /**
   * @param client for connecting to Zookeeper and sending messages.
   * @param index the Index to interact with.
   */
  public IndexFeatureApi(EngineClient client, Index index) {
    // Passes null URI and storage, so only the Zookeeper-backed status, wait and unlock operations
    // work.
    this(client, IndexFeature.getName(index), IndexFeature.getPartitionCount(index), null, null);
  }

  /**
   * @param client for connecting to Zookeeper and sending messages.
   * @param indexName name of the index
   * @param numPartitions the number of partitions in the index
   */
  private IndexFeatureApi(EngineClient client, String indexName, int numPartitions,
      String contentDispatcherUri, IndexStorage storage) {
    this.client = client;
    this.indexName = indexName;
    this.numPartitions = numPartitions;
    this.contentDispatcherUri = contentDispatcherUri;
    this.storage = storage;
    
    // Each cache is folded into resources immediately after creation so close releases it.
    engines = new EngineMap(client, indexName, EngineDef.engineListener(indexName));
    resources = Closeables.valueOf(engines, resources);
    
    indexers = new Membership(EngineDef.indexerListener(indexName));
    resources = Closeables.valueOf(indexers, resources);
    
    searchers = new Membership(EngineDef.searcherListener(indexName));
    resources = Closeables.valueOf(searchers, resources);
    
    locks = new WriterLocks(EngineDef.lockListener(indexName), numPartitions);
    resources = Closeables.valueOf(locks, resources);
    
    Selector sel;
    // Selector.open throws a checked IOException, which a constructor here can only pass on as
    // unchecked.
    try {
      sel = Selector.open();
      resources = Closeables.valueOf(sel, resources);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    selector = sel;
    
    // Caches are started only after every field is set, since starting replays existing children
    // through add and events then arrive on listener threads.
    engines.start();
    
    indexers.start();
    searchers.start();
    locks.start();
  }
  
  /**
   * @return the name of the index
   */
  public String getName() {
    return indexName;
  }
  
  private IndexStorage getStorage() {
    if (storage != null) {
      return storage;
    } else {
      throw new UnsupportedOperationException();
    }
  }
  
  /** @return the list of index files. */
  public IndexFileStatus[] listIndexFiles() {
    return getStorage().listFiles(indexName);
  }

  public void deleteSnapshot(String snapshotName) throws BradatoException {
    getStorage().deleteSnapshot(indexName, snapshotName);
  }

  /** @return the list of index snapshots. */
  public IndexSnapshotStatus[] getSnapshots() throws BradatoException {
    return getStorage().getSnapshots(indexName);
  }

  /** Releases a partition lock assuming that there is no writer running for that partition.
   * 
   * @param partId the partition id
   * @throws IllegalStateException if the partition is not locked or there is a writer running for the partition
   */
  public void unlock(int partId) throws BradatoException {
    // The lock is removed only when the engine named in it no longer has a node in the engine
    // cache, so a running writer keeps its lock.
    EngineDef lock = locks.getLock(partId);
    if (lock != null) {
      if (engines.getEngine(lock.getName()) == null) {
        lock.unlock();
      } else {
        throw new IllegalStateException("Engine holding lock is online: cannot remove lock");
      }
    } else {
      throw new IllegalStateException("Partition is not locked: " + partId);
    }
  }
  
  private String getContentDispatcherUri() {
    if (contentDispatcherUri != null) {
      return contentDispatcherUri;
    } else {
      throw new UnsupportedOperationException();
    }
  }
  
  /** Get the current status from the index. */
  public IndexStatus getStatus() {
    // A maxAge of 0 re-reads unless the cached status was read in the current millisecond.
    return getStatus(0L);
  }
  
  /** Blocks until all index partitions are searchable.
   * 
   * @return the current status of the index when it is ready to be searched
   */
  public IndexStatus waitUntilSearchable() throws InterruptedException {
    // Every pass reads fresh status; slept counts only time spent waiting, e.g. after about 61
    // one-second waits slept is 61000, a line is logged and slept becomes 1000.
    long slept = 0L;
    while (true) {
      IndexStatus status = getStatus();
      if (status.isSearching()) {
        return status;
      } else {
        long startTime = System.currentTimeMillis();
        // Returns on timeout or on any child event of the searcher cache; the return is not
        // inspected because status is re-read anyway.
        searchers.waitForAdd(WAIT_FOR_SEARCHABLE_REPEAT_FREQUENCY);
        slept += System.currentTimeMillis() - startTime;
        if (slept > WAIT_FOR_SEARCHABLE_LOG_FREQUENCY) {
          log.info("Caller waiting for all partitions of index %s to be searchable", getName());
          slept -= WAIT_FOR_SEARCHABLE_LOG_FREQUENCY;
        }
      }
    }
  }
  
  /** Blocks until the given engine is offline.
   * 
   * @param engineName the engine to wait for
   * @throws InterruptedException if the thread is interrupted
   */
  public void waitForOffline(String engineName) throws InterruptedException {
    // wait releases the engine cache monitor so its childEvent can remove the engine and notify;
    // the 1 s timeout re-checks even without a notification.
    synchronized (engines) {
      IndexEngineApi engine = engines.getEngine(engineName);
      while (engine != null) {
        engines.wait(1000L);
        engine = engines.getEngine(engineName);
      }
    }
  }
  
  /**
   * Same loop as waitUntilSearchable but checks isIndexing and waits on indexer events, using the
   * same 1000 ms and 60000 ms values.
   */
  public IndexStatus waitForIndex() throws InterruptedException {
    long slept = 0L;
    while (true) {
      IndexStatus status = getStatus();
      if (status.isIndexing()) {
        return status;
      } else {
        long startTime = System.currentTimeMillis();
        indexers.waitForAdd(1000L);
        slept += System.currentTimeMillis() - startTime;
        if (slept > 60000L) {
          log.info("Caller waiting for all partitions of index %s to be indexing", getName());
          slept -= 60000L;
        }
      }
    }
  }
  
  /**
   * Blocks with no overall limit; a partId outside 0..numPartitions-1 throws from the array index.
   */
  public EngineDef waitForLock(int partId) throws InterruptedException {
    return locks.waitForLock(partId);
  }
  
  public IndexEngineStatus getEngineStatus(String engineName) {
    // Returns null for an engine with no node; otherwise queries only that engine and does not
    // touch the cached index status.
    IndexEngineApi engine = engines.getEngine(engineName);
    
    if (engine != null) {
      try {
        update(engine);
      } catch (IOException e) {
        // A transport error marks the engine failed with the error text instead of propagating.
        engine.fail(e.getMessage());
      }
      
      return engine.getStatus();
    } else {
      return null;
    }
  }

  /**
   * Get the status from the index.
   * 
   * @param maxAge the maximum age of the status information, in milliseconds. Specifying 0 will
   *          force fresh status information to be gathered from the index. Larger values will
   *          return status information that is not older than the provided maxAge (e.g. specifying
   *          1000 would result in status information that is at least as recent as 1 second ago).
   * @return the index status
   */
  public IndexStatus getStatus(long maxAge) {
    // Status read at or after startTime is reused, e.g. maxAge 1000 at time 10000 gives 9000: a
    // read at 9500 is returned, one at 8900 triggers a new read.
    long startTime = System.currentTimeMillis() - maxAge;
    // Holding this while reading means concurrent callers wait for one read rather than each
    // querying every engine.
    synchronized (this) {
      if ((lastStatus == null) || (lastStatusTime < startTime)) {
        lastStatus = readStatus();
        lastStatusTime = System.currentTimeMillis();
      }
      
      return lastStatus;
    }
  }
  
  /**
   * Updates the status of the selected engines.
   */
  private synchronized void update(IndexEngineApi... selected) throws IOException {
    // cancel everything from the previous run
    for (SelectionKey key : selector.keys()) {
      // Cancelled keys leave the selector only at its next selection, so selectNow empties the key
      // set before new registrations.
      key.cancel();
    }
    selector.selectNow();
    
    // Counts engines that actually opened a transport; connect returning null means that engine is
    // not asked for status.
    int open = 0;
    for (IndexEngineApi node : selected) {
      String name = node.getEngineName();
      boolean indexing = indexers.contains(name);
      boolean searching = searchers.contains(name);
      
      // The role flags come from the indexer and searcher membership caches.
      EngineTransport transport = node.connect(indexing, searching);
      if (transport != null) {
        transport.register(selector, node);
        open += 1;
      }
    }
    
    if (open > 0) {
      // we have something to ask for status information
      long now = System.currentTimeMillis();
      long endTime = now + STATUS_TIMEOUT;
      do {
        // At least 1, because select(0) would block with no timeout.
        long selectTime = Math.max(1, endTime - now);
        selector.select(/* timeout */ selectTime);
        
        Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
        while (iter.hasNext()) {
          SelectionKey key = iter.next();
          IndexEngineApi node = (IndexEngineApi) key.attachment();
          
          // handleEvents reports true once that engine's reply is complete; only then does the
          // outstanding count drop.
          if (node.handleEvents(key)) {
            // request completed for this node
            open -= 1;
          }
          // Removing the key from the selected set means it is reported again only on new
          // readiness.
          iter.remove();
        }
        
        now = System.currentTimeMillis();
      } while ((now < endTime) && (open > 0));
    }
    
    // close any outstanding connections
    for (SelectionKey key : selector.keys()) {
      // Every key still registered at this point gets its engine failed with "Request Timeout"
      // before the key is cancelled.
      IndexEngineApi node = (IndexEngineApi) key.attachment();
      node.fail("Request Timeout");
      key.cancel();
    }
    // Flushes the cancelled keys so the next call starts with an empty selector.
    selector.selectNow();
  }
  
  private synchronized IndexStatus readStatus() {
    long startTime = System.currentTimeMillis();
    // Engines come back sorted, so they are always queried and listed in the same order.
    IndexEngineApi[] nodes = engines.getEngines();
    
    // collect status from all nodes
    try {
      update(nodes);
    } catch (IOException e) {
      // An IOException from the shared selector gives no per-engine detail, so every engine is
      // marked failed with the same message.
      for (IndexEngineApi engine : nodes) {
        // something failed: just fail everything
        engine.fail(e.getMessage());
      }
    }
    
    // Clamped at zero so a backward clock step cannot log a negative duration.
    long updateTime = Math.max(0, System.currentTimeMillis() - startTime);
    log.debug("Collected Index Status In %dms", updateTime);
    
    IndexStatus status = new IndexStatus();
    status.setName(indexName);
    
    for (int partId = 0; partId < numPartitions; ++partId) {
      IndexPartitionStatus part = new IndexPartitionStatus();
      // Each partition starts with a placeholder writer that is neither indexing nor searching,
      // carrying the lock URI and lock uptime for that partition.
      part.getWriter().setIndexing(false);
      part.getWriter().setSearching(false);
      locks.update(part.getWriter(), partId);
      status.addPartition(part);
    }
    
    for (IndexEngineApi engine : nodes) {
      int partId = engine.getPartitionId();
      // Engines reporting a partition outside 0..numPartitions-1 are left out of the status.
      if ((partId >= 0) && (partId < numPartitions)) {
        IndexPartitionStatus part = status.getPartition(partId);
        if (engine.isWriter()) {
          // A live writer engine replaces the placeholder written above; any other engine is
          // appended as a searcher.
          part.setWriter(engine.getStatus());
        } else {
          part.addSearcher(engine.getStatus());
        }
      }
    }
    
    return status;
  }
  
  /**
   * Send a message to the content dispatcher.
   * @throws BradatoException if a communication problem occurs.
   */
  public PlatformMessage send(PlatformMessage msg) throws BradatoException {
    String uri = getContentDispatcherUri();
    PlatformMessage resp = null;
    if (msg instanceof IndexMessage) {
      // Index messages get a fresh message id and random client id, and that id is registered with
      // the audit layer under "IndexFeatureApi-" plus the message class name.
      msg.setMessageId(new MessageId(new int[] {1}));
      msg.setClientId(UUID.randomUUID());
      AuditUtils.registerClientName(msg.getClientId(), IndexFeatureApi.class.getSimpleName() + "-" + msg.getClass().getSimpleName());
    }
    // The dispatcher URI is resolved first, so a missing URI throws before anything is sent.
    resp = MessageUtils.send(msg, uri, /* ackImportant */ true);

    if (msg != null) {
      AuditWriterApi auditApi = ServiceFactory.getService(AuditWriterApi.class);
      // Audit entries recorded under the message's client id are purged once the response is back.
      auditApi.purge(msg.getClientId());
    }
    return resp;
  }
  
  /**
   * See {@link #send(PlatformMessage)}, except that it allows a timeout.
   *
   * @param msg     message to send.
   * @param timeout timeout in ms.
   * @return response
   * @throws BradatoException on error.
   */
  public PlatformMessage send(final PlatformMessage msg, int timeout) throws BradatoException {
    // A new single-thread executor per call runs the blocking send so the caller can stop waiting
    // after timeout ms.
    ExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    Future<PlatformMessage> future = exec.submit(new Callable<PlatformMessage>() {
      @Override
      public PlatformMessage call() throws Exception {
        return send(msg);
      }
    });
    try {
      return future.get(timeout, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      throw new BradatoException(KernelError.UNDELIVERED_MESSAGE, e,
              "The message was not received within the time limit (%s ms). The index is likely offline and will receive the message when it comes back online.", timeout);
    } catch (Exception e) {
      // Any other failure, including a BradatoException thrown by send and wrapped by the future,
      // becomes UNDELIVERED_MESSAGE with this generic text.
      throw new BradatoException(KernelError.UNDELIVERED_MESSAGE, e, "There was an error sending the message.");
    } finally {
      // let the submitted task finish, then release the worker thread
      exec.shutdown();
    }
  }
  
  @Override
  public void close() {
    Closeables.close(resources);
  }
  
  /**
   * Returns the node's creation time in ms, or 0 when the data or its stat is absent.
   */
  private static long getCtime(ChildData data) {
    if ((data != null) && (data.getStat() != null)) {
      return data.getStat().getCtime();
    } else {
      return 0L;
    }
  }
  
  /**
   * Maintains engines for which the watched path has a node.
   */
  private abstract static class EngineCache implements PathChildrenCacheListener, Closeable {
    private final PathChildrenCache cache;
    
    public EngineCache(PathChildrenCache cache) {
      this.cache = cache;
    }
    
    /**
     * Holding the monitor during start-up keeps childEvent from interleaving with the replay;
     * children whose data EngineDef.valueOf cannot read are skipped.
     */
    public final synchronized void start() {
      try {
        cache.getListenable().addListener(this);
        cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        
        for (ChildData data : cache.getCurrentData()) {
          EngineDef engine = EngineDef.valueOf(data);
          if (engine != null) {
            add(engine, getCtime(data));
          }
        }
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    
    @Override
    public final synchronized void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
      // Updates go through add, so subclasses must accept a repeated add for a known engine.
      EngineDef engine = EngineDef.valueOf(event.getData());
      if (engine != null) {
        switch (event.getType()) {
          case CHILD_ADDED: add(engine, getCtime(event.getData())); break;
          case CHILD_UPDATED: add(engine, getCtime(event.getData())); break;
          case CHILD_REMOVED: remove(engine); break;
          default: break;
        }
      }
      
      // Runs after every event, including ignored ones, so anything waiting on this cache wakes
      // and re-checks its condition.
      this.notifyAll();
    }
    
    protected abstract void add(EngineDef engine, long ctime);
    protected abstract void remove(EngineDef engine);

    @Override
    public final void close() throws IOException {
      cache.close();
    }
    
  }
  
  /**
   * Maintains engines for which the watched path has a node.
   */
  private static class EngineMap extends EngineCache {
    private final EngineClient client;
    private final String indexName;
    /**
     * A concurrent map lets getEngine and getEngines read without the monitor while listener
     * threads change it.
     */
    private final Map<String, IndexEngineApi> engines = new ConcurrentHashMap<>();
    
    public EngineMap(
        EngineClient client,
        String indexName,
        PathChildrenCache cache)
    {
      super(cache);
      this.client = client;
      this.indexName = indexName;
    }
    
    public IndexEngineApi getEngine(String engineName) {
      return engines.get(engineName);
    }

    public IndexEngineApi[] getEngines() {
      // Returns a sorted snapshot; later cache changes do not alter the array.
      IndexEngineApi[] result = engines.values().toArray(IndexEngineApi.EMPTY_ARRAY);
      Arrays.sort(result);
      return result;
    }
    
    @Override
    protected void add(EngineDef engineInfo, long ctime) {
      IndexEngineApi engine = engines.get(engineInfo.getName());
      if (engine == null) {
        // An existing engine object is kept and only its creation time refreshed, so its
        // connection and status state survive node updates.
        engines.put(engineInfo.getName(), new IndexEngineApi(client, indexName, engineInfo, ctime));
      } else {
        engine.setCtime(ctime);
      }
    }
    
    @Override
    protected void remove(EngineDef engine) {
      engine.getName();
      engines.remove(engine.getName());
    }
    
  }
  
  /**
   * Maintains the locked engines for which the watched path has a node.
   */
  private class WriterLocks extends EngineCache {
    /**
     * Indexed by partition id; a later add for the same partition overwrites the stored engine and
     * creation time.
     */
    private final EngineDef[] locks;
    private final long[] ctimes;
    
    public WriterLocks(PathChildrenCache cache, int numPartitions) {
      super(cache);
      
      this.locks = new EngineDef[numPartitions];
      this.ctimes = new long[numPartitions];
    }
    
    public synchronized EngineDef waitForLock(int partId) throws InterruptedException {
      while (locks[partId] == null) {
        // wait releases the monitor so setLock can fill the slot; the 1 s timeout re-checks
        // regardless.
        this.wait(1000L);
      }
      return locks[partId];
    }
    
    public synchronized EngineDef getLock(int partId) {
      return locks[partId];
    }
    
    public synchronized String getLockUri(int partId) {
      return (locks[partId] != null) ? locks[partId].getEngineUri().toString() : null;
    }
    
    public synchronized void update(IndexEngineStatus status, int partId) {
      String lock = getLockUri(partId);
      if (lock != null) {
        status.setLockUri(lock);
        // Lock uptime is now minus the lock node's creation time, e.g. created at 5000 and read at
        // 65000 gives 60000 ms.
        status.setUptime(System.currentTimeMillis() - ctimes[partId]);
      } else {
        status.setLockUri(null);
        status.setUptime(0L);
      }
    }

    @Override
    protected synchronized void add(EngineDef engine, long ctime) {
      this.setLock(engine.getPartition(), engine, ctime);
    }

    @Override
    protected synchronized void remove(EngineDef engine) {
      // Clears the slot for the removed engine's partition whichever engine currently holds it.
      this.setLock(engine.getPartition(), null, 0L);
    }
    
    private synchronized void setLock(int partId, EngineDef engine, long ctime) {
      // Partition ids outside the array are ignored without notifying waiters.
      if ((partId >= 0) && (partId < locks.length)) {
        locks[partId] = engine;
        ctimes[partId] = ctime;
        this.notifyAll();
      }
    }
  }
  
  /**
   * Holds the names of engines registered in one role; contains reads the map without the monitor.
   */
  private static class Membership extends EngineCache {
    private final Map<String, EngineDef> engines = new ConcurrentHashMap<>();
    
    public Membership(PathChildrenCache cache) {
      super(cache);
    }

    public boolean contains(String name) {
      return engines.containsKey(name);
    }

    public EngineDef get(String name) {
      return engines.get(name);
    }
    
    public synchronized void waitForAdd(long timeout) throws InterruptedException {
      // Returns after any child event on this cache or after timeout ms, since childEvent notifies
      // on every event.
      this.wait(timeout);
    }
    
    @Override
    protected synchronized void add(EngineDef engine, long ctime) {
      engines.put(engine.getName(), engine);
      this.notifyAll();
    }
    
    @Override
    protected void remove(EngineDef engine) {
      engines.remove(engine.getName());
    }

    @Override
    public String toString() {
      return engines.toString();
    }
    
  }
  
}
