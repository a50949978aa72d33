/*
 * Publishes this replica's commit version and manages its registrations with the content and query
 * dispatchers. startReceiving starts the commit deleter, registers the indexer node and turns
 * indexing on. While indexing, each setVersion writes the new version to the partition version
 * node, hands it to the deleter and registers the searcher node once. stopReceiving and close undo
 * these steps. Registration and publishing failures are logged rather than thrown.
 */
package com.bradato.lucene.index;

import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineMode;
import com.bradato.platform.engine.util.PersistentNode;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ReplicationError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.IOException;

/**
 * Helper for tracking the current searcher version, taking care of control node registration where necessary
 */
public final class IndexCheckpoint implements Closeable {
   private static final BradatoLogger log = BradatoLogger.getLogger(IndexCheckpoint.class);

   private final EngineDef replica;
   /**
    * Last version built by setVersion; volatile because toString reads it without the lock, and
    * null until the first call.
    */
   private volatile String localVersion = null;
   
   // indexing knobs
   private boolean indexing = false;
   /**
    * Node holding the version shared for the partition; when null, nothing is published.
    */
   private final EngineDef.DataNode partitionVersion;
   private PersistentNode searcherNode = null;
   private PersistentNode indexerNode = null;
   private final IndexCommitDeleter deleter;
   
   public IndexCheckpoint(BradatoEngine engine, EngineDef config) {
      this.replica = config;
      this.partitionVersion = config.partitionVersion();
      this.deleter = new IndexCommitDeleter(config); 
   }
   
   public IndexCommitDeleter getDeleter() {
      return this.deleter;
   }
   
   /**
    * Returns null when there is no partition node or reading it fails.
    */
   public String getMasterVersion() {
      if (this.partitionVersion != null) {
         try {
            return this.partitionVersion.getValue();
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }
   
   /**
    * A failed registration leaves indexerNode null so a later call retries, but indexing is turned
    * on regardless; returns the partition's current version.
    */
   public synchronized String startReceiving() throws BradatoException {
      this.deleter.start();
      if (this.indexerNode == null) {
         try {
            log.info("Registering index writer for partition %s", this.replica.getPartition());
            this.indexerNode = this.replica.indexerNode();
         } catch (Exception e) {
            log.warn(SearchEngineError.ENGINE_OFFLINE, e, "Failed to register index writer with content dispatcher");
         }
      }
      this.indexing = true;
      return this.getMasterVersion();
   }

   /**
    * The deleter is stopped even if unregistering throws an unchecked exception; a failed close
    * keeps the node so a later call tries again.
    */
   public synchronized void stopReceiving() {
      try {
         this.indexing = false;
   
         if (this.indexerNode != null) {
            try {
               this.indexerNode.close();
               this.indexerNode = null;
            } catch (IOException e) {
               log.warn(SearchEngineError.ENGINE_OFFLINE, e, "Failed to unregister engine with dispatchers");
            }
         }
      } finally {
         this.deleter.stop();
      }
   }

   private synchronized void startSearching() {
      // Registers once, and only for READWRITE replicas.
      if (this.searcherNode == null && this.replica.getMode() == EngineMode.READWRITE) {
         try {
            log.info("Index writer registering with query dispatcher");
            this.searcherNode = this.replica.searcherNode();
         } catch (Exception e) {
            log.warn(SearchEngineError.ENGINE_OFFLINE, e, "Failed to register index writer with query dispatcher");
         }
      }
   }

   public synchronized void stopSearching() {
      if (this.searcherNode != null) {
         try {
            this.searcherNode.close();
            this.searcherNode = null;
         } catch (IOException e) {
            log.warn(SearchEngineError.ENGINE_OFFLINE, e, "Failed to unregister index writer with query dispatcher");
         }
      }
   }

   /**
    * The local version changes before the try, so it updates even when publishing fails; a failure
    * in setValue skips the deleter update and searcher registration for this call. When indexing
    * is off, only the local version changes.
    */
   public synchronized void setVersion(ZoneContext[] zones) {
      ZoneVersion[] commit = ZoneVersion.valueOf(zones);
      this.localVersion = ZoneVersion.toString(commit);
      try {
         if (this.indexing) {
            if (this.partitionVersion != null) {
               this.partitionVersion.setValue(this.localVersion);
            }
            this.deleter.setWriterVersion(commit);
            this.startSearching();
         }
      } catch (BradatoException e) {
         log.warn(ReplicationError.REGISTER_ERROR, e, "Failed to update live commit point");
      } catch (Exception e) {
         log.warn(ReplicationError.REGISTER_ERROR, e, "Failed to update live commit point");
      }
   }

   @Override
   public synchronized void close() {
      // Query registration is dropped first; the indexer unregistration and deleter stop still run
      // if that step throws.
      try {
         this.stopSearching();
      } finally {
         this.stopReceiving();
      }
   }

   @Override
   public String toString() {
      return this.localVersion;
   }
}
