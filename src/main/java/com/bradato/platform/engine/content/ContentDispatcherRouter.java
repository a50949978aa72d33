/*
 * Splits index messages and document batches into one output per partition, using an ordered list
 * of route tables. It also tracks the current writer replica of each partition from Curator
 * path-children cache events. For a bulk update, each id is passed to every table and added to the
 * per-partition messages the tables mark. For a document list, the first table that returns true
 * claims each document. Other messages are cloned once per partition. With exactly one partition,
 * output goes straight to the local engine serving the partition 0 writer, retried while that
 * writer is offline; otherwise subclasses dispatch. partitionMutex guards writer changes and wakes
 * threads waiting for a writer.
 */
package com.bradato.platform.engine.content;

import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineDef;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;

public abstract class ContentDispatcherRouter extends ContentRouter {
  private static final EngineRef[] DEFAULT_PARTITIONS = new EngineRef[0];

  /**
   * Holder for the current index writer of a partition.
   */
  private static final class EngineRef {
    /**
     * Volatile so that the unlocked fast read in getReplica sees writers set under partitionMutex
     * by register and unregister.
     */
    private volatile EngineDef engine;
  }
  
  protected boolean serialOptimize = false;

  /**
   * Must be set before routing, since both route paths iterate it. Its order matters for document
   * lists, where the first table that returns true wins.
   */
  private List<ContentRouterTable> routes;
  
  /**
   * Indexed by partition id, so the array length is the partition count. It stays empty until
   * setNumPartitions is called, and register ignores events for ids outside it.
   */
  private EngineRef[] partitions = DEFAULT_PARTITIONS;
  private final Object partitionMutex = new Object();
  
  /**
   * @return the numPartitions
   */
  public int getNumPartitions() {
    return this.partitions.length;
  }

  /**
   * @param value the numPartitions to set
   */
  public void setNumPartitions(int value) {
    // Example: going from 0 to 3 creates three empty holders, and calling 3 again keeps them with
    // their writers. Changing to 4 replaces all holders, so every partition waits for a new
    // register event.
    if (value < 0) {
      throw new IllegalArgumentException("numPartitions must be >= 0");
    } else if (value == 0) {
      this.partitions = DEFAULT_PARTITIONS;
    } else if (value != this.partitions.length) {
      this.partitions = new EngineRef[value];
      for (int partId = 0;partId < value;++partId) {
        this.partitions[partId] = new EngineRef();
      }
    }
  }
  
  /**
   * @return the routes
   */
  public List<ContentRouterTable> getRoutes() {
    return routes;
  }

  /**
   * @param value the routes to set
   */
  public void setRoutes(List<ContentRouterTable> value) {
    this.routes = value;
  }

  /**
   * @param value the routes to set
   */
  public void setRoutes(ContentRouterTable...value) {
    // Copies into an ArrayList, giving a list that can grow rather than the fixed-size view from
    // Arrays.asList.
    this.setRoutes(new ArrayList<ContentRouterTable>(Arrays.asList(value)));
  }

  /**
   * @return the serialOptimize
   */
  public boolean isSerialOptimize() {
    return serialOptimize;
  }

  /**
   * @param value the serialOptimize to set
   */
  public void setSerialOptimize(boolean value) {
    this.serialOptimize = value;
  }

  @Override
  public synchronized void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
    
    // Saves the thread's logging component name and restores it in finally. Log lines written
    // while handling the event carry this dispatcher's name without leaking it into the calling
    // thread's later work.
    String previousComponent = BradatoLogger.getComponentNameHandle().get();
    try {
      BradatoLogger.getComponentNameHandle().set(this.getDispatcherName());
      
      // Events whose data yields no EngineDef are ignored. The synchronized method applies events
      // one at a time.
      EngineDef replica = EngineDef.valueOf(event.getData());
      if (replica != null) {
        switch (event.getType()) {
          case CHILD_ADDED:
            this.register(replica);
            break;
          // An update is handled like an add, so the replica in the event replaces the partition's
          // current writer.
          case CHILD_UPDATED:
            this.register(replica);
            break;
          case CHILD_REMOVED:
            this.unregister(replica);
            break;
          default:
            break;
        }
      }
    } finally {
      BradatoLogger.getComponentNameHandle().set(previousComponent);
    }
  }
  
  /**
   * Find a writable replica for the specified partition.
   *
   * @param partId Partition id.
   * 
   * @return engine or null if non available.
   * @throws InterruptedException the interrupted exception
   */
  protected EngineDef getReplica(int partId) throws InterruptedException {
    // partId must be within the partition array. The fast path reads without locking. The slow
    // path rechecks under the mutex and waits up to 500 ms per round, woken early by register's
    // notifyAll. It gives up with null once canRetry is false.
    EngineRef ref = partitions[partId];
    EngineDef replica = ref.engine;
    if (replica == null) {
      synchronized (this.partitionMutex) {
        replica = ref.engine;
        while (replica == null) {
          if (!canRetry()) {
            return null;
          }
          this.partitionMutex.wait(500L);
          replica = ref.engine;
        }
      }
    }
    return replica;
  }

  /**
   * Wait before a retry.
   * 
   * @param currentWait Wait so far.
   * 
   * @return new retry wait.
   * 
   * @throws BradatoException
   * @throws InterruptedException
   */
  protected long retryWait(long currentWait) throws BradatoException, InterruptedException {
    // Waiting on the mutex lets a newly registered writer cut the pause short. Example: waits go
    // 250, 500, 1000 and so on, and stay at 32000 once they reach the cap.
    if (canRetry()) {
      synchronized (this.partitionMutex) {
        this.partitionMutex.wait(currentWait);
      }
      return getRetryWait(currentWait);
    }
    
    throw new BradatoException(IndexEngineError.OFFLINE_ERROR, "Index Offline");
  }
  private void register(EngineDef replica)
  {
    int partId = replica.getPartition();
    if ((partId >= 0) && (partId < this.partitions.length)) {
      synchronized (this.partitionMutex) {
        log.info("Set index writer to '%s' for partition %d", replica.getName(), partId);
        this.partitions[partId].engine = replica;
        this.partitionMutex.notifyAll();
      }
    }
  }
  
  private void unregister(EngineDef replica)
  {
    int partId = replica.getPartition();
    // Only the registered writer is cleared, matched by name. A late removal of an older replica
    // therefore leaves a newer writer in place. No waiter is notified here.
    if ((partId >= 0) && (partId < this.partitions.length)) {
      String name = replica.getName();
      synchronized (this.partitionMutex) {
        EngineDef current = this.partitions[partId].engine;
        if ((current != null) && (name.equals(current.getName()))) {
          log.info("Removed index writer '%s' for partition %d", name, partId);
          this.partitions[partId].engine = null;
        }
      }
    }
  }
  
  @Override
  public void routeMessage(ContentRouterContext context, IndexMessage message) throws BradatoException {
    if (message instanceof BulkUpdate) {
      this.dispatchInternal(context, this.routeBulkUpdate((BulkUpdate)message));
    } else {
      this.dispatchInternal(context, this.routeIndexMessage(message));
    }
  }
  
  public IndexMessage[] routeIndexMessage(IndexMessage source) {
    // One independent clone per partition. With zero partitions the result is empty.
    IndexMessage[] messages = new IndexMessage[this.getNumPartitions()];
    for (int i=0;i<messages.length;++i) {
      messages[i] = source.clone();
    }
    return messages;
  }
  
  private void dispatchInternal(ContentRouterContext context, IndexMessage[] messages) throws BradatoException {
    // Single-partition fast path: on OFFLINE_ERROR while retry is allowed, the engine is looked up
    // again, which may block in getReplica. Any other error propagates. A null engine falls
    // through to the subclass dispatch.
    if (messages.length == 1) {
      BradatoEngine engine = this.getLocalEngine();
      while (engine != null) {
        try {
          engine.process(messages[0]);            
          return;
        } catch (BradatoException e) {
          if (canRetry() && (e.getErrorCode() == IndexEngineError.OFFLINE_ERROR)) {
            engine = this.getLocalEngine();
          } else {
            throw e;
          }
        }
      }
    }
    this.dispatch(context, messages);
  }
  
  private BradatoEngine getLocalEngine() throws BradatoException {
    // Returns null when there are no local engines, or when engineMap has no entry for the
    // writer's qualified name. Either way the caller falls back to dispatch.
    if (this.engines.length != 0) {
      try {
        EngineDef replica = getReplica(0);
        if (replica == null) {
          throw new BradatoException(IndexEngineError.OFFLINE_ERROR, "Index Offline");
        }

        return this.engineMap.get(replica.getQualifiedName());
      } catch (InterruptedException e) {
        // Restores the interrupt flag and returns null, so the caller dispatches instead of
        // blocking again.
        Thread.currentThread().interrupt();
        return null;
      }
    }
    return null;
  }
  
  /**
   * Dispatch index messages.
   * 
   * @param messages Messages to dispatch.
   * 
   * @throws BradatoException
   */
  protected abstract void dispatch(ContentRouterContext context, IndexMessage[] messages) throws BradatoException;

  public BulkUpdate[] routeBulkUpdate(BulkUpdate source) throws BradatoException {
    // Needs at least one partition, because index 0 is used as the template.
    BulkUpdate[] messages = new BulkUpdate[this.getNumPartitions()];
    messages[0] = source.clone();
    // Ids are cleared on the first copy before it is cloned, so every partition message shares the
    // source's settings but starts with no ids.
    messages[0].setDocumentIds((List<String>)null);
    for (int i=1;i<messages.length;++i) {
      messages[i] = messages[0].clone();
    }
    
    Iterable<String> ids = source.getDocumentIds();
    if (ids != null) {
      // One route flag per partition, cleared for each id. Example: with 3 partitions and a single
      // broadcast table to [0, 2], id "a" is added to messages 0 and 2, while message 1 keeps no
      // ids but is still returned.
      DocumentRoute routing = new DocumentRoute(messages.length);
      for (String id: ids) {
        routing.reset();
        // The same source template is tested against the filters for every id.
        IngestDocument doc = source.getDocument();
        if (doc == null) {
          // an update without a template (a delete) routes each id as a document of its mode
          doc = new IngestDocument(id, source.getDocumentMode());
        }
        // Every table is applied and their marks accumulate, unlike document routing, which stops
        // at the first claiming table.
        for (ContentRouterTable route: this.routes) {
          route.routeBulkUpdate(id, doc, routing);
        }
        
        for (int i=0;i<messages.length;++i) {
          if (routing.isRouteTo(i)) {
            messages[i].addDocumentId(id);
          }
        }
      }
    }
    
    return messages;
  }

  public DocumentListContext newDocumentListContext(DocumentList message) {
    return new DocumentListContext(this.getNumPartitions(), this.zoneRouting, message);
  }
  
  /**
   * Add new document batch.
   * 
   * @param context Routing context used to record routing decisions.
   * @param message Message to add.
   * 
   * @throws BradatoException
   */
  @Override
  public void routeDocuments(ContentRouterContext context, DocumentList message) throws BradatoException {
    DocumentListContext routing = newDocumentListContext(message);
    IngestDocument[] documents = routing.documents;
    for (int i=0;i<documents.length;++i) {
      // Documents for which startDocument returns false are skipped. Routing errors are recorded
      // per document rather than aborting the batch, and finishDocument runs either way.
      if (routing.startDocument(i)) {
        try {
          this.route(routing, routing.doc());
        } catch (BradatoException e) {
          routing.handleRoutingError(e);
        } catch (RuntimeException e) {
          routing.handleRoutingError(e);
        } finally {
          routing.finishDocument();
        }
      }
    }
    
    this.dispatchInternal(context, routing);
  }
  
  public void route(DocumentListContext context, IngestDocument doc) throws BradatoException {
    // A document that no table claims gets no route from this method.
    for (ContentRouterTable route: this.routes) {
      if (route.route(context, doc)) {
        return;
      }
    }
  }
  
  /**
   * Dispatch index messages.
   * 
   * @param output Output to dispatch.
   * 
   * @throws BradatoException
   */
  protected abstract void dispatch(ContentRouterContext context, DocumentListContext output) throws BradatoException;

  private void dispatchInternal(ContentRouterContext context, DocumentListContext routing) throws BradatoException {
    // Same fast path as for messages, sending partition 0's document list to the local engine.
    if (routing.getNumPartitions() == 1) {
      BradatoEngine engine = this.getLocalEngine();
      while (engine != null) {
        try {
          engine.process(routing.getDocumentList(0));            
          return;
        } catch (BradatoException e) {
          if (canRetry() && (e.getErrorCode() == IndexEngineError.OFFLINE_ERROR)) {
            engine = this.getLocalEngine();
          } else {
            throw e;
          }
        }
      }
    }
  
    this.dispatch(context, routing);
  }
}
