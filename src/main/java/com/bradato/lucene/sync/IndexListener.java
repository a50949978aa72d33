/*
 * Keeps this engine's local searcher in step with the version the writer has committed, read as
 * UTF-8 text from a watched node cache and parsed into ZoneVersion arrays. On each node change it
 * either commits an already prepared pending searcher whose zones match that version, or reopens
 * the core at the writer's version, warms it and tries the commit again. The searcher is
 * registered with the query dispatcher only while the committed version equals the writer's
 * version, and is unregistered otherwise. State such as the pending searcher, the committed
 * version and the dispatcher node is changed under the instance lock; register must be called to
 * start watching, and close stops further handling.
 */
package com.bradato.lucene.sync;

import com.bradato.lucene.index.IndexCore;
import com.bradato.lucene.index.ZoneVersion;
import com.bradato.lucene.search.SearcherContext;
import com.bradato.lucene.util.Closeables;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineEvent;
import com.bradato.platform.engine.OpenSearcherRequest;
import com.bradato.platform.engine.util.PersistentNode;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ReplicationError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;

/**
 * Listens to crawl writes and updates the in-memory reader appropriately.
 */
public class IndexListener implements NodeCacheListener, Closeable {
  protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

  private final IndexCore core;
  private final EngineDef config;

  /**
   * Searcher opened and warmed but not yet committed; it is cleared after every commit or rollback
   * so at most one exists at a time.
   */
  private SearcherContext pending = null;
  private ZoneVersion[] pendingVersion = null;
  /**
   * Version of the last committed searcher; it stays null until the first commit, which
   * commitSearcher treats as a special case.
   */
  private ZoneVersion[] currentVersion = null;
  /**
   * Written by nodeChanged before it takes the instance lock, so it is volatile.
   */
  private volatile ZoneVersion[] writerVersion = null;
  private boolean searching = false;

  /**
   * Cleared by close and read by nodeChanged without the lock, so it is volatile.
   */
  private volatile boolean running = true;
  private final NodeCache commitVersion;

  /**
   * Non-null exactly while this reader is registered with the query dispatcher.
   */
  private PersistentNode searcherNode = null;

  /**
   * Constructor.
   */
  public IndexListener(EngineDef config, IndexCore core) {
    this.core = core;
    this.config = config;
    commitVersion = config.partitionVersionListener();
  }

  /**
   * Register with the commit version store.
   * @throws BradatoException
   */
  public void register() throws BradatoException {
    // With no version store configured the listener never starts and no searcher is ever opened
    // from node changes.
    if(commitVersion != null){
      commitVersion.getListenable().addListener(this);
      try {
        // Starting with an initial build loads the node's current data before returning, so the
        // direct nodeChanged call below sees the existing version instead of waiting for a change
        // event.
        commitVersion.start(true);
      } catch (Exception e) {
        throw new BradatoException(SearchEngineError.ENGINE_OFFLINE, e, "Failed to listen to commit version for partition %s", config.getPartition());
      }
      nodeChanged();
    }
  }

  private synchronized void nowSearching(){
    // Repeated calls while already registered do nothing; a failed registration leaves the field
    // null, so a later call tries again.
    if(this.searcherNode == null){
      try {
        this.log.info("Index reader registering with query dispatcher for partition %d", this.config.getPartition());
        this.searcherNode = this.config.searcherNode();
      } catch (Exception e) {
        this.log.warn(SearchEngineError.ENGINE_OFFLINE, e, "Failed to register index reader with query dispatcher");
      }
    }
  }

  private synchronized void notSearching(){
    if(this.searcherNode != null){
      try {
        this.log.info("Index reader unregistering with query dispatcher for partition %d", this.config.getPartition());
        this.searcherNode.close();
        // The field is cleared only after a successful close, so a failed unregister is retried by
        // the next call.
        this.searcherNode = null;
      } catch (IOException e) {
        this.log.warn(SearchEngineError.ENGINE_OFFLINE, e, "Failed to unregister index reader with query dispatcher");
      }
    }
  }

  /**
   * Handle an initial startup notification.
   * @param request
   * @throws com.bradato.sdk.BradatoException
   */
  public synchronized void handleNotification(OpenSearcherRequest request) throws BradatoException{
    // Opens the latest searcher with no specific commit and leaves it pending for nodeChanged to
    // commit once the writer version matches; if opening throws, the partly prepared searcher is
    // discarded.
    boolean rollback = true;
    try {
      openSearcher(null);
      rollback = false;
    } finally {
      if(rollback){
        rollback();
      }
    }
  }

  /**
   * Opens the latest searcher.
   * @throws com.bradato.sdk.BradatoException
   */
  protected synchronized void openSearcher(ZoneVersion[] commit) throws BradatoException{
    // Any earlier pending searcher is dropped first so only one uncommitted searcher is held.
    rollback();

    this.log.debug("Preparing commit");
    try {
      this.pending = this.core.reopen(commit);
      // A null result means the core had nothing to open, so nothing becomes pending.
      if(this.pending != null){
        this.pending.open();
        // The pending version is taken from the zones actually opened rather than the requested
        // commit, so commitSearcher compares what will really be searched.
        this.pendingVersion = ZoneVersion.valueOf(this.pending.getZones());
        preSearch(this.pending);
      }
    } catch (IOException e) {
      throw new BradatoException(ReplicationError.OPEN_ERROR, e, "Failed to open replicated index");
    }
  }

  protected final synchronized void preSearch(SearcherContext searcher) throws IOException{
    this.core.getEngine().preSearch(searcher, EngineEvent.WARM);
  }

  /**
   * Returns true only when a searcher at the given version is live and registered. For example,
   * pending [v5] with writer [v5] is committed and registered; pending [v4] with no current
   * version is still committed so something is searchable but stays unregistered; pending [v4]
   * with current [v3] is rolled back and the check below then compares the current version. The
   * pending field is cleared in every branch.
   */
  private synchronized boolean commitSearcher(ZoneVersion[] version){
    if(this.pending != null){
      try {
        int cmp = ZoneVersion.compare(this.pendingVersion, version);
        if(cmp == 0){ // pending matches the writer version. make sure we are "searching"
          this.pending.commit();
          this.currentVersion = this.pendingVersion;
          nowSearching();
          return true;
        } else if(this.currentVersion == null){ // different version, but need to make first version
          notSearching();
          this.pending.commit();
          this.currentVersion = this.pendingVersion;
          return false;
        } else { // different version. but we are already up
          notSearching();
          this.pending.rollback();
        }
      } finally {
        this.pending = null;
      }
    }
    // This check is also reached after a mismatched pending searcher was rolled back, so an older
    // pre-opened current searcher can still satisfy the writer version.
    if(this.currentVersion != null && ZoneVersion.compare(this.currentVersion, version) == 0){
      // searcher has been pre-opened
      nowSearching();
      return true;
    }
    return false;
  }

  private String getCommitVersion(){
    // Returns null when the node is absent or holds no bytes, and nodeChanged then ignores the
    // event.
    ChildData data = this.commitVersion.getCurrentData();
    if(data != null){
      byte[] bytes = data.getData();
      if(bytes != null && bytes.length != 0){
        //FIXME: check tracker version and source version?
        return new String(bytes, StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  public void nodeChanged() {
    // Sets this engine's logger component for the duration of the callback and restores the
    // previous one in the finally block.
    String previousComponent = this.config.setLoggerComponentName();
    try {
      String value = getCommitVersion();
      if(this.running && value != null){
        ZoneVersion[] version = ZoneVersion.valueOf(value);
        this.writerVersion = version;
        synchronized (this) {
          try {
            // If the prepared or current searcher already matches, the work is done; otherwise the
            // reader leaves the dispatcher, reopens at the writer version and tries the commit
            // once more.
            if(commitSearcher(version)){
              return;
            }
            notSearching();
            this.log.info("Initializing index searcher for partition %s", this.config.getPartitionName());
            openSearcher(this.writerVersion);
            commitSearcher(this.writerVersion);
          } catch (BradatoException e) {
            this.log.warn(SearchEngineError.ENGINE_OFFLINE, e, "Failed to initialize index searcher for partition %s", this.config.getPartitionName());
          } finally {
            // Runs on every exit, including the early return, so a searcher left pending when
            // openSearcher throws after reopen is released.
            rollback();
          }
        }
      }
    } finally {
      this.config.setLoggerComponentName(previousComponent);
    }
  }

  /**
   * Rolls back any open searcher.
   */
  public synchronized void rollback(){
    if(this.pending != null){
      this.log.debug("Rolling back commit");
      try {
        this.pending.rollback();
      } finally {
        this.pending = null;
      }
    }
  }

  @Override
  public synchronized void close(){
    // Cleared first so nodeChanged calls that check the flag afterwards do nothing.
    this.running = false;
    try {
      // The nested finally blocks make sure the version cache is closed and any pending searcher
      // rolled back even if an earlier step throws.
      try {
        notSearching();
      } finally {
        Closeables.close(this.commitVersion);
      }
    } finally {
      rollback();
    }
  }

}
