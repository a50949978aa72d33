/*
 * Keeps the set of read-only engines serving the same partition, fed by a child cache of engine
 * registrations, and notifies them when a new searcher is opened. Add and update events parse the
 * child data and store matching readers by name; remove events drop them. openSearcher takes a
 * snapshot of the replicas, sends each an OpenSearcherRequest over a non-blocking transport
 * registered on one shared selector, and loops until every connected request has answered or
 * failed. I/O and per-replica failures are logged rather than thrown, and close stops the cache,
 * clears the replicas and gives the selector back to the client.
 */
package com.bradato.lucene.sync;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.index.IndexCore;
import com.bradato.lucene.search.SearcherContext;
import com.bradato.lucene.util.Closeables;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineMode;
import com.bradato.platform.engine.EngineTransport;
import com.bradato.platform.engine.ObjectRequest;
import com.bradato.platform.engine.OpenSearcherRequest;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.ReplicationError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;

/**
 * Tracks the read-only replicas of a partition and notifies them of new searchers.
 */
public class ReplicaSet implements Closeable, PathChildrenCacheListener {
  protected static final BradatoLogger log = BradatoLogger.getLogger(ReplicaSet.class);

  /**
   * Keyed by engine name, so an update for the same name replaces the earlier definition.
   */
  private final ConcurrentHashMap<String, EngineDef> replicas = new ConcurrentHashMap<>();
  private final Lock readLock;
  private final Lock writeLock;

  private final EngineClient client;
  private final int partition;

  private final PathChildrenCache children;

  private final EngineDef config;

  /**
   * Borrowed from the client and stays null when there is no client; openSearcher never touches it
   * in that case.
   */
  private Selector selector;

  /**
   *
   * @param core
   * @param config
   * @throws BradatoException
   */
  public ReplicaSet(IndexCore core, EngineDef config) throws BradatoException {
    this.config = config;
    this.client = core.getEngine().getClient();

    try {
      this.selector = this.client != null ? this.client.getSelector() : null;
    } catch (IOException e) {
      // An IOException while obtaining the selector is rethrown unchecked, so construction fails.
      throw new RuntimeException(e);
    }
    this.partition = config.getPartition();
    ReadWriteLock lock = new ReentrantReadWriteLock();
    this.readLock = lock.readLock();
    this.writeLock = lock.writeLock();
    this.children = config.engineListener();
    // Without a child cache no replicas are ever registered and openSearcher always finds an empty
    // set.
    if(this.children != null){
      log.info("Listening for replicas for partition %s", this.partition);
      this.children.getListenable().addListener(this);
      EngineDef.start(this.children);
    }
  }

  @Override
  public synchronized void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
    String previousComponent = this.config.setLoggerComponentName();
    try {
      // Only add, update and remove events change the set; connection and initialization events
      // are ignored.
      switch (event.getType()) {
        case CHILD_ADDED:
          register(event.getData());
          break;
        case CHILD_UPDATED:
          register(event.getData());
          break;
        case CHILD_REMOVED:
          unregister(event.getData());
          break;
        default:
          break;
      }
    } finally {
      this.config.setLoggerComponentName(previousComponent);
    }
  }

  private boolean isReader(EngineDef config){
    // Accepts only read-only engines of this same partition, so writers and engines of other
    // partitions are never notified.
    return config != null && config.getMode() == EngineMode.READONLY && this.partition == config.getPartition();
  }

  private void register(ChildData value) {
    try {
      // A RuntimeException while parsing or storing a registration is logged and that child is
      // skipped.
      EngineDef config = EngineDef.valueOf(value);
      if(isReader(config)){
        this.writeLock.lock();
        try {
          log.info("Registered replica %s for partition %s", config.getName(), this.partition);
          this.replicas.put(config.getName(), config);
        } finally {
          this.writeLock.unlock();
        }
      }
    } catch(RuntimeException e){
      log.error(ReplicationError.REGISTER_ERROR, e, "Failed to register replica: %s", LuceneUtils.getMessage(e));
    }
  }

  private void unregister(ChildData value)  {
    EngineDef config = EngineDef.valueOf(value);
    if(isReader(config)){
      this.writeLock.lock();
      try {
        EngineDef previous = this.replicas.remove(config.getName());
        // The log line appears only when a replica with that name was actually held.
        if(previous != null){
          log.info("Unregistered replica %s for partition %s", config.getName(), this.partition);
        }
      } finally {
        this.writeLock.unlock();
      }
    }
  }

  private EngineDef[] getReplicas() {
    this.readLock.lock();
    try {
      if(this.replicas.size() == 0){
        return EngineDef.EMPTY_ARRAY;
      } else {
        // A snapshot array is returned so sending requests does not hold the lock while the set
        // changes.
        return this.replicas.values().toArray(EngineDef.EMPTY_ARRAY);
      }
    } finally {
      this.readLock.unlock();
    }
  }

  private boolean isOffline(Throwable e){
    // Walks the cause chain and stops at the first BradatoException: an IOException wrapping an
    // ENGINE_OFFLINE error gives true, but a BradatoException with another code gives false even
    // if it wraps an offline one.
    if(e instanceof BradatoException){
      return ((BradatoException)e).getErrorCode() == SearchEngineError.ENGINE_OFFLINE;
    } else if(e == null){
      return false;
    } else {
      return isOffline(e.getCause());
    }
  }

  /**
   *
   * @param searcher
   * @throws BradatoIOException
   */
  public synchronized void openSearcher(SearcherContext searcher) throws BradatoIOException {
    EngineDef[] dest = getReplicas();
    if(this.client != null && dest.length != 0){ // no client means nothing to notify
      log.info("Replicating index to %d replicas", dest.length);
      long startTime = System.currentTimeMillis();

      // Request slots share indexes with the replica array, and each selection key carries its
      // index so responses map back to the right replica.
      final ObjectRequest[] requests = new ObjectRequest[dest.length];

      try {
        try {
          try {
            // send replication requests
            int open = 0;
            for(int i=0; i<dest.length; i++){
              EngineDef replica = dest[i];
              // The request is stored before connecting so the final close covers it even if
              // connect fails.
              requests[i] = new ObjectRequest(this.client);
              try {
                EngineTransport transport = requests[i].connect(replica.getEngineUri(), new OpenSearcherRequest());
                transport.register(this.selector, i); // attaches the request index
                open++;
              } catch (IOException e) {
                log.error(ReplicationError.REPLICATION_FAILED, e, "Failed initiate replication to %s", replica.getEngineUri());
              }
            }

            // wait for responses
            int success = 0;
            Object result;
            while(open > 0){
              // Waits up to one second per round; the outer loop ends only once every counted
              // request has answered or failed.
              this.selector.select(1000);
              Iterator<SelectionKey> iter = this.selector.selectedKeys().iterator();
              while(iter.hasNext()){
                SelectionKey key = iter.next();
                int index = (Integer) key.attachment();
                try {
                  result = requests[index].handleEvents(key);
                  // A non-null result is treated as a complete response; null means more events
                  // are needed for that key.
                  if(result != null){
                    log.debug("Received response from replica: %s", result);
                    open--;
                    success++;
                  }
                } catch(Throwable e){
                  if(isOffline(e)){
                    log.warn(SearchEngineError.ENGINE_OFFLINE, "Failed to replicate to %s: engine offline", dest[index].getEngineUri());
                  } else {
                    log.error(ReplicationError.REPLICATION_FAILED, e, "Failed to replicate to %s", dest[index].getEngineUri());
                  }
                  open--;
                  // A failed request is closed at once and counted as finished, so it no longer
                  // holds the loop open.
                  requests[index].close();
                }
                // The selector does not clear its selected-key set by itself; without removal the
                // same key would be handled again on the next round.
                iter.remove();
              }

            }

            // complete
            long totalTime = System.currentTimeMillis() - startTime;
            // The count may be lower than the number of replicas, since connect failures and error
            // responses are excluded.
            log.info("Successfully replicated to %d replicas in %dms", success, totalTime);
          } finally {
            // Every request is closed here, including those already closed after an error.
            Closeables.close(requests);
          }
        } finally {
          // Closing channels cancels their keys, and a non-blocking select removes those cancelled
          // keys so the shared selector is ready for the next replication.
          this.selector.selectNow();
        }
      } catch (IOException e) {
        log.error(ReplicationError.REPLICATION_FAILED, e, "Failed to notify replicas of new commit point: %s", e.getMessage());
      }
    }
  }

  @Override
  public void close(){
    try {
      try {
        // The cache is closed before clearing so no further events re-add replicas, and the nested
        // finally blocks still clear the map and release the selector if a step throws.
        Closeables.close(this.children);
      } finally {
        this.writeLock.lock();
        try {
          this.replicas.clear();
        } finally {
          this.writeLock.unlock();
        }
      }
    } finally {
      if(this.selector != null){
        try {
          // The selector is non-null only when a client existed, so the client can take it back
          // here; a failed release is ignored and leaves the field set.
          this.client.release(this.selector);
          this.selector = null;
        } catch (IOException e) {
          // ignored
        }
      }
    }
  }

}
