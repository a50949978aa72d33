/*
 * Runs one engine's index: it builds a set of zones from the writer configuration, plus a
 * SearcherCore that turns zone contexts into searchers, and routes every ingest request to the
 * matching zones. The call order is construct, startReceiving, then any mix of document, bulk,
 * commit and optimize calls, and finally stopReceiving, close or shutdown. A read/write lock keeps
 * these stages apart: document and commit work share the read lock, while start, stop, reopen,
 * close and shutdown take the write lock and wait for that work to drain. A separate monitor,
 * newSearcherLock, lets only one thread at a time build zone contexts and turn them into a new
 * searcher.
 */
package com.bradato.lucene.index;

import com.bradato.admin.api.IndexZoneStatus;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.SearchCacheConfig;
import com.bradato.lucene.index.document.DocumentFeedback;
import com.bradato.lucene.index.ft.FaultTolerantZone;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.QueryResources;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchConfig;
import com.bradato.lucene.search.SearcherContext;
import com.bradato.lucene.search.SearcherCore;
import com.bradato.lucene.search.SearcherView;
import com.bradato.lucene.search.boost.BoostDeleteFactory;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.relevancy.BM25Model;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.lucene.search.zone.ZoneQuery;
import com.bradato.lucene.store.IndexStorage;
import com.bradato.lucene.sync.ReplicaSet;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineServer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.search.query.BoostQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.util.BytesRef;

public class IndexCore {
	// logs under the Indexer category rather than IndexCore
	private static final BradatoLogger log = BradatoLogger.getLogger(Indexer.class);
	
  protected final BradatoEngine engine;
    
	protected final IndexSchema schema;
    
	protected final EngineDef replicaConfig;
    
	protected final SearcherCore searchers;
    
	protected final QueryRegistry deleteQueryFactory;

	/**
	 * Holds every configured zone, hidden or not, in configuration order; each one is wrapped by
	 * FaultTolerantZone.
	 */
	private final Zone[] zones;

	/**
	 * Zones whose config is not hidden; a bulk request that names no zones uses these.
	 */
	private final Zone[] defaultZones;
	/**
	 * Zones whose config is hidden; "*" in a bulk request never selects them, so they are reached
	 * only by naming them.
	 */
	private final Zone[] systemZones;
	/**
	 * Keyed by zone name. If two configs share a name, the later one replaces the earlier one
	 * here, but both stay in the zones array.
	 */
	private final Map<String, Zone> zoneMap;

	/**
	 * Created by startReceiving only in indexer mode and cleared by stopReceiving, so any reader
	 * must allow for null.
	 */
	private ReplicaSet replicas = null;

	/**
	 * Volatile so that ensureOpen sees changes without taking a lock; it is set in startReceiving
	 * and cleared by stopReceiving and close.
	 */
	private volatile boolean receiving = false;
	private volatile boolean open = false;

	/**
	 * Counts only query deletes that take the primitive or flushing path; deletes resolved to
	 * whole zones do not count.
	 */
	protected final AtomicInteger deleteByQueryCount = new AtomicInteger(0);
    
	private final Resources resources;
    
	private final ScoringModel scoringModel;
    
	protected final IndexCheckpoint checkpoint;

    /**
     * The read lock is shared by concurrent ingest, commit and optimize calls; the write lock is
     * exclusive and held by lifecycle changes and by callers of lock().
     */
    private final Lock readLock;
    private final Lock writeLock;

    protected final WriterConfig writerConfig;
	protected final SearchCacheConfig cacheConfig;
	protected final SearchConfig searchConfig;
	
	/**
	 * Shared by every merge scheduler that newMergeScheduler creates, so the statistics add up
	 * across all zones.
	 */
	protected final MergeStatistics mergeStats = new MergeStatistics();

	public IndexCore(BradatoEngine engine) throws BradatoIOException {
		// The lock must be reentrant: shutdown calls close, and startReceiving may call
		// stopReceiving, while the write lock is already held.
		final ReadWriteLock lock = new ReentrantReadWriteLock();
		this.readLock = lock.readLock();
		this.writeLock = lock.writeLock();

		String engineName = engine.getComponentName();
		
		this.engine   = engine;
		this.writerConfig  = engine.getWriterConfig();
		this.searchConfig = engine.getSearchConfig();
		this.cacheConfig = new SearchCacheConfig(searchConfig);
		this.replicaConfig = engine.getEngineDef();
		
		log.debug("Initializing IndexCore for %s", engineName);
		
		this.resources = engine.getResources();
		this.schema   = new IndexSchema(engine.getSchema(), engine.getTokenizers());
		
		// If there is no model named "default", a BM25Model built with null is used instead.
		ScoringModel model = engine.getScoringModels().get("default");
		this.scoringModel = (model != null ? model : new BM25Model(null));
		
		
		this.deleteQueryFactory = new QueryRegistry(this.writerConfig, searchConfig, this.schema);
		// Registers BoostQuery with its own factory so that delete and partial-update queries
		// containing boosts can still be converted.
		this.deleteQueryFactory.register(BoostQuery.class, new BoostDeleteFactory());
		
		ZoneConfig[] zcfgs = this.writerConfig.getZones();
		List<Zone> zoneList = new ArrayList<Zone>(zcfgs.length);
		List<Zone> defaultZoneList = new ArrayList<Zone>(zcfgs.length);
		List<Zone> systemZoneList = new ArrayList<Zone>(zcfgs.length);
		this.zoneMap  = new HashMap<String, Zone>(zcfgs.length);
		for (int i = 0; i < zcfgs.length; i++) {
			// Each config is turned into a concrete zone by createZone and then wrapped; hidden
			// configs go to the system list and the rest to the default list.
			Zone zone = FaultTolerantZone.valueOf(this, createZone(zcfgs[i]));
			zoneList.add(zone);
			zoneMap.put(zone.getName(), zone);
			
			if (zcfgs[i].isHidden()) {
			  systemZoneList.add(zone);
			} else {
			  defaultZoneList.add(zone);
			}
		}
		this.zones = zoneList.toArray(new Zone[zoneList.size()]);
		this.defaultZones = defaultZoneList.toArray(new Zone[defaultZoneList.size()]);
		this.systemZones = systemZoneList.toArray(new Zone[systemZoneList.size()]);
		
		// The checkpoint must exist before the next line, because newSearcherCore passes
		// this.checkpoint and would otherwise pass null.
		this.checkpoint = new IndexCheckpoint(engine, engine.getEngineDef());
		// newSearcherCore can be overridden and is called from this constructor, so an override
		// runs before the subclass's own fields are initialized.
		this.searchers = newSearcherCore(searchConfig, schema);
	}
	
	/**
	 * @return the factory used to convert delete and update queries
	 */
	public QueryRegistry getDeleteQueryFactory() {
		return this.deleteQueryFactory;
	}
	
	/**
	 * Provide access to the index storage subsystem.  
	 * @return
	 */
	public IndexStorage getIndexStorage() {
	  return engine.getIndexStorage();
	}

	protected MergeScheduler newMergeScheduler(final ZoneConfig config) {
		final BradatoMergeScheduler ms = new BradatoMergeScheduler(this.mergeStats);
		// The merge count and thread limits come from the zone's own config, so each zone can be
		// tuned separately.
		ms.setMaxMergesAndThreads(config.getMaxMergeCount(), config.getMaxMergeThreads());

		return ms;
	}

  public SearchCacheConfig getCacheConfig() {
    return cacheConfig;
  }
	
	/** Index checkpoint */
	public IndexCheckpoint getCheckpoint() {
	  return this.checkpoint;
	}

	/** Report mergeStats statistics */
	public MergeStatistics getMergeStatistics() {
		return this.mergeStats;
	}
	
	public EngineDef getEngineDef() {
	  return this.replicaConfig;
	}
	
	
  public void submit(Runnable r) {
    // With no engine server, the task runs at once on the caller's thread and any exception
    // reaches the caller.
    EngineServer engineServer = engine.getServer();
    if (engineServer != null) {
      engineServer.submit(r);
    } else {
      r.run();
    }
  }
  

	public static MergeStatistics getMergeStatistics(final IndexCore core) {
		// A null core gives a fresh, empty statistics object, so callers need not check for null.
		return (core != null) ? core.getMergeStatistics() : new MergeStatistics();
	}

	public Zone createZone(ZoneConfig config) throws BradatoIOException {
		   
	   // The checks run in order: FIELD granularity always wins. A real-time zone needs both the
	   // zone flag and real-time fields in the schema; for example, a flagged zone with a schema
	   // that has none becomes a DefaultZone.
	   if (config.getUpdateGranularity() == ZoneConfig.UpdateGranularity.FIELD) {
	     return new UpdateZone(config, this);
	   } else if (config.isRealTimeFields() && schema.containsRealTimeFields()) {
		return new RealTimeZone(config, this);
           } else {
		return new DefaultZone(config, this);
           } 
	}
	

	/**
	 * Creates a new SearcherCore.  This can be overridden in
	 * subclasses.
	 */
	protected SearcherCore newSearcherCore(SearchConfig searchConfig, IndexSchema schema) throws BradatoIOException {
		return new SearcherCore(this, searchConfig, schema, this.checkpoint);
	}
	
	

	/** Current Searcher */
	public SearcherCore getSearchers() {
		return searchers;
	}
    
	public long getMemoryUsage() {
		return this.resources.getMemoryUsage();
	}
	
	public Resources getFieldResources() {
		return resources;
	}
	
	/**
	 * Gets the Similarity.
	 */
	public ScoringModel getSimilarity() {
		return scoringModel;
	}
	
    
	protected ReplicaSet newReplicaSet() throws BradatoException {
	  // Returns null when the engine is not in indexer mode, so no replication is set up.
	  if (replicaConfig.getMode().indexer) {
	    return new ReplicaSet(this, replicaConfig);
	  } else {
	    return null;
	  }
	}

	/**
	 * @throws BradatoIOException
	 */
	public void replicate(SearcherContext context) throws BradatoIOException {	  
	  // The read lock keeps stopReceiving from closing or nulling replicas while openSearcher
	  // runs.
	  readLock.lock();
	  try {
	    if (replicas != null)	replicas.openSearcher(context);
	  } finally {
	    readLock.unlock();
	  }
	}

	/**
	 * lock and unlock expose the exclusive write lock and must be paired on the same thread; while
	 * it is held, every read-locked operation blocks.
	 */
	public final void lock() {
		this.writeLock.lock();
	}    

	public final void unlock() {
		this.writeLock.unlock();
	}

    
	/**
	 * Open the searcher.
	 */
	public final SearcherContext startReceiving() throws BradatoException, IOException {
	  // If any step throws, success stays false and the outer finally calls stopReceiving to undo
	  // a partial start under the same reentrant write lock.
	  boolean success = false;
	  
	  writeLock.lock();
	  try {

	    try {
	      // start replication before checkpoint
	      replicas = newReplicaSet();
	      
	      // The checkpoint may return no version; commits then stays null and each zone gets
	      // whatever ZoneVersion.getVersion returns for a null array.
	      String version = checkpoint.startReceiving();
	      
	      // receiving is set before the zones open, so if opening fails, stopReceiving in the
	      // finally clears it again.
	      this.receiving = true;
	  
	      // atomic creation of both writers and searcher
	      synchronized (newSearcherLock) {
	        // The checkpoint's version string is parsed into per-zone versions, and each zone then
	        // looks up its own version by name.
	        final ZoneVersion[] commits = (version != null) ? ZoneVersion.valueOf(version) : null;
	        final ZoneContext[] z = new ZoneContext[zones.length];
	        try {
	          for (int i = 0; i < zones.length; i++) {
	            z[i] = zones[i].startReceiving(ZoneVersion.getVersion(commits, zones[i].getName()));
	          }

	          // Whether newSearcher succeeds or throws, the finally releases every context the
	          // loop obtained, including a partly filled array after zone k fails.
	          final SearcherContext context = searchers.newSearcher(this, z);
	          open = true;
	          success = true;
	          return context;
	        } finally {
	          decref(z);
	        }
	      }
	    } finally {
	      if (!success) {
	        stopReceiving();
	      }
	    } 
	  } finally {
	    writeLock.unlock();
	  }    
	}

	/**
	 * Recover the zones.
	 * @throws IOException
	 */
	public final void recover() throws IOException {
	  // Takes no lock, and zones recover one after another in configuration order; an exception
	  // stops the remaining zones.
	  for (int i = 0; i < zones.length; i++) {
	    zones[i].recover();
	  }
	}
	
	/**
	 * Close all the writers.
	 */
	public final void stopReceiving() {
	  writeLock.lock();
	    
	  try {
	    // receiving is cleared first so that ensureOpen rejects new updates while the zones shut
	    // down.
	    receiving = false;
	    
	    // TODO:  make other methods synchronized like the searcherLock?
	    synchronized (newSearcherLock) {
	      for (int i = 0; i < zones.length; i++) {
	        try {
	          // A failure in one zone is logged and the loop goes on, so every zone still gets its
	          // stopReceiving call.
	          zones[i].stopReceiving();
	        } catch (Throwable e) {
	          log.warn(IndexEngineError.CLOSE_FAILED, e, "Failed to close indexer for zone %s: %s", zones[i].getName(), LuceneUtils.getMessage(e));
	        }
	      }
	    }
	    
	    // Replication is closed after the zones and before the checkpoint, and the field is nulled
	    // so replicate becomes a no-op.
	    if (replicas != null) {
	      replicas.close(); 
	      replicas = null;
	    }
	      
	    checkpoint.stopReceiving();
	  } finally {
	    writeLock.unlock();
	  }    
	}
    
	/**
	 * Same pattern as startReceiving, but it leaves receiving, open, the checkpoint and
	 * replication unchanged and does not roll back on failure; commit is matched to zones by name.
	 */
	public final SearcherContext reopen(ZoneVersion[] commit) throws IOException {
	  writeLock.lock();
	  try {
	    
		  // atomic creation of both writers and searcher
		  synchronized (newSearcherLock) {
			  final ZoneContext[] z = new ZoneContext[zones.length];
			  try {
				  for (int i = 0; i < zones.length; i++) {
					  z[i] = zones[i].reopen(ZoneVersion.getVersion(commit, zones[i].getName()));
				  }

				  return searchers.newSearcher(this, z);
			  } finally {
				  decref(z);
			  }

		  }
	  } finally {
	    writeLock.unlock();
	  }    
	}

    
	/**
	 * Throws an exception if the indexer is not open for receiving updates.
	 * @throws BradatoException
	 */
	public void ensureOpen() throws BradatoException {
		// Checks only the receiving flag, not open.
		if (!this.receiving) {
			throw new BradatoException(IndexEngineError.OFFLINE_ERROR, "Engine not receiving updates");
		}
	}
    
	/** BradatoEngine associated with indexer. */
	public BradatoEngine getEngine() {
		return engine;
	}

	/** WriterConfig associated with indexer. */
	public WriterConfig getWriterConfig() {
		return writerConfig;
	}

	/** Return engine name */
	public String getEngineName() {
		return engine.getComponentName();
	}

	public static BytesRef toInternalId(String id) throws BradatoIOException {
		// A null or empty id, such as "", fails with ILLEGAL_DOCUMENT_ID before any conversion is
		// tried.
		if (id == null || id.length() == 0) {
			throw new BradatoIOException(IndexEngineError.ILLEGAL_DOCUMENT_ID, "Document ID is empty");
		}
		
		return LuceneUtils.toIndexedId(id);
	}

	public IndexSchema getSchema() {
		return schema;
	}

	/** Get the deprecated segments count for this indexer. */
	public int getDeprecatedSegments() {
		int deprecatedSegmentsCount = 0;
		// Sums over all zones, hidden ones included.
		for ( int i = 0; i < zones.length; i++ ) {
		      deprecatedSegmentsCount += zones[i].deprecatedSegments();
		}
		return deprecatedSegmentsCount;
	}
	
	/** Get the indexer zone status. */
	public List<IndexZoneStatus> getZoneStatus() {
	    final List<IndexZoneStatus> status = new ArrayList<IndexZoneStatus>(zones.length);
	    for (final Zone zone : zones) status.add(zone.getStatus());
	    return status;
	}
	/** Return number of delete by query requests. */
	public int getDeleteByQueryCount() {
		return this.deleteByQueryCount.get();
	}

	public Zone[] getZones() {
		return zones;
	}

	public Zone getZone(String name) {
		// A null name means the writer config's default zone. An unknown name, or a missing
		// default, throws IllegalArgumentException; the missing-default case reports "Zone null
		// does not exist".
		final Zone zone = (name != null) ? zoneMap.get(name) : zoneMap.get(writerConfig.getDefaultZone());
		if (zone != null)	return zone; 
		else throw new IllegalArgumentException("Zone " + name + " does not exist");
	}

	public Zone getZone(IngestDocument doc) {
		// The writer config chooses the zone from the document; a null result falls back to the
		// default zone through getZone.
		final String name = writerConfig.getZone(doc);
		return getZone(name);
	}
  

	/**
	 *  Add, update, or delete a document based on the document mode.
	 */
	public Zone process(DocumentFeedback feedback, IngestDocument source) throws BradatoIOException {
	  // The read lock lets many documents be processed at once, but not during a lifecycle change.
	  readLock.lock();
	  try {
	    // The id is checked before the mode switch, so a bad id fails even for modes that do
	    // nothing.
	    final BytesRef id = toInternalId(source.getId());

	    switch (source.getMode()) {
	    case ADD:
	      // ADD may overwrite an existing document; CREATE passes create=true so that an existing
	      // document is an error.
	      return update(feedback, id, source, false);
	    case CREATE:
	      return update(feedback, id, source, true);
	    case PARTIAL: case PARTIAL_APPEND_VALUES: case PARTIAL_REMOVE_VALUES:
	      return partialUpdate(feedback, id, source);
	    case DELETE:
	      return doDelete(id, source);
	    default:
	      break;
	    }

	    // Any other mode changes nothing and returns null instead of a zone.
	    return null;    
	  } finally {
	    readLock.unlock();
	  }
	}

	/**
	 * Delete a document by id, ignoring the mode of the document.
	 */
	public Zone delete(IngestDocument source) throws BradatoIOException {
	  readLock.lock();
	  try {
	    final BytesRef id = toInternalId(source.getId());
	    return doDelete(id, source);
	  } finally {
	    readLock.unlock();
	  }
	}

	/**
	 * Delete a document by id in the zone.
	 */    
	private Zone doDelete(BytesRef id, IngestDocument source) throws BradatoIOException {
		// getZone runs outside the try in the overload it calls, so an unknown zone escapes as an
		// unwrapped IllegalArgumentException.
		return doDelete(getZone(source), id, source);
	}

	/**
	 * Delete a document by id in the zone.
	 */    
	private Zone doDelete(Zone zone, BytesRef id, IngestDocument source) throws BradatoIOException {
		// BradatoIOException and AlreadyClosedException pass through unchanged, an
		// OutOfMemoryError becomes AlreadyClosedException, and anything else is wrapped as
		// DELETE_FAILED.
		try {
			zone.delete(id);

		} catch (BradatoIOException e) {
			throw e;
		} catch (AlreadyClosedException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			throw new AlreadyClosedException("Out of memory" , e);
		} catch (Throwable e) {
			throw new BradatoIOException(IndexEngineError.DELETE_FAILED, e, "Delete failed for document %s", source.getId());

		} 

		return zone;
	}


	/**
	 * Adds or replaces a document.  If the create parameter is true, then
	 * an exception is thrown if the document already exists.
	 */
	private Zone update(DocumentFeedback feedback, BytesRef id, IngestDocument source, boolean create) throws BradatoIOException {
		try {
			// getZone sits inside this try, so an unknown zone is wrapped as ADD_FAILED, unlike in
			// doDelete.
			Zone zone = getZone(source);		
			zone.update(feedback, id, source, create);
      
			return zone;
		} catch (BradatoIOException e) {
			throw e;
		} catch (AlreadyClosedException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			throw new AlreadyClosedException("Out of memory" , e);
		} catch (Throwable e) {
			// The full serialized document is logged at trace level only on the generic failure
			// path.
			log.trace("Add failed for document: %s", XMLSerializer.getInstance().serialize(source));
			throw new BradatoIOException(IndexEngineError.ADD_FAILED, e, "Add failed for document %s", source.getId());
		}	    
	}
    
	/**
	 * Partially updates a document.
	 */
	private Zone partialUpdate(DocumentFeedback feedback, BytesRef id, IngestDocument source) throws BradatoIOException {
		try {
			Zone zone = getZone(source);		
			zone.partialUpdate(feedback, id, source);

			return zone;
		} catch (BradatoIOException e) {
			throw e;
		} catch (AlreadyClosedException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			throw new AlreadyClosedException("Out of memory" , e);
		} catch (Throwable e) {
			throw new BradatoIOException(IndexEngineError.ADD_FAILED, e, "Partial update failed for document %s", source.getId());
		}	    
	}
   
    
	/** Look up zones to update. */
	private Zone[] getZones(BulkUpdate message) {
		// An explicitly named zone is chosen even if hidden, while "*" adds only non-hidden zones.
		// With zones a and b (hidden), {"*"} gives [a] and {"b","*"} gives [a, b] in zone order. A
		// null set gives the default zones, and an empty set gives none.
		Set<String> zoneNames = message.getZones();
		if (zoneNames != null) {
			List<Zone> result = new ArrayList<Zone>(zones.length);
			for (Zone zone : zones) {
			    if (zoneNames.contains(zone.getName()))			        result.add(zone); 
			    else if (!zone.getConfig().isHidden() && zoneNames.contains("*")) result.add(zone);

			}
			return result.toArray(new Zone[result.size()]);
		} else {
			return defaultZones;
		}
	}
    

	/**
	 * Deletes all of the documents that match the given delete by
	 * query.  The parameter is left in the object form to allow
	 * contributed factories to have subclasses of Query added with
	 * the register call.  However, only SDK queries are supported.
	 * 
	 * @param message a delete by query request
	 * @return the zones that were updated
	 */
	public Zone[] bulkDelete(BulkUpdate message) throws BradatoIOException {
	  readLock.lock();
	  try {
	    
		  final Zone[] deleteZones = getZones(message);
		  // With no zones selected, nothing is done and the ids are not even validated.
		  if (deleteZones.length == 0) {
			  return deleteZones;
		  }

		  final Query query = message.getQuery();
		  // The query delete runs before the id deletes, and neither is rolled back when a later
		  // step fails.
		  if (query != null) delete(deleteZones, query);

		  final Iterable<String> documentIds = message.getDocumentIds();
		  if (documentIds != null) {
			  for (String id : documentIds) {
				  // An invalid id throws midway, after the earlier ids have already been deleted
				  // from every selected zone.
				  final BytesRef internalId = toInternalId(id);
				  // A bare document holding only the id is enough, because doDelete uses the
				  // source only for the id in its error message.
				  final IngestDocument doc = new IngestDocument(id);
				  for (Zone zone : deleteZones) {
					  doDelete(zone, internalId, doc);    
				  }
			  }
		  } 

		  return deleteZones;
	  } finally {
	    readLock.unlock();
	  }
	}

	
	/**
	 * Partially updates all of the documents that match the given update query.
	 * 
	 * @param message a partial update by query request
	 * @return the zones that were updated
	 */
	public Zone[] partialUpdate(BulkUpdate message) throws BradatoIOException {
		readLock.lock();

		try {
            final Zone[] updateZones = getZones(message);
            if (updateZones.length == 0) {
              return updateZones;
            }

            final UpdateTemplate template = new UpdateTemplate(this, message.getDocument());
            // An update document that gives the template nothing to apply ends the call before any
            // search or id lookup.
            final boolean empty = template.isEmpty();
            if (empty) {
              return updateZones;
            }
					
            final Query query = message.getQuery();
            if (query != null) {
              // The searcher reference is released in the finally below, on both the success and
              // the failure paths.
              final SearcherContext searcher = searchers.getSearcher();
              try {
                // The view is limited to the zones the message names, which may differ from
                // updateZones when "*" is used.
                final SearcherView view = searcher.getView(message.getZones());

                final QueryResources qres = searchers.newQueryResources(System.currentTimeMillis(), searcher);
                try {
                  // The query is converted with the same registry used for deletes, then traversed
                  // to collect the tables and flags that the query resources need.
                  final BradatoQuery q = this.deleteQueryFactory.convert(query, null);
                  final Set<String> tables = new HashSet<>();
                  final Set<QueryFlags> flags = EnumSet.noneOf(QueryFlags.class);
                  q.traverse(flags, tables);
                  qres.setTables(tables);
                  
				  final QuerySearcher context = new QuerySearcher(qres, searcher, view);
				  try {
					final BradatoWeight weight = context.createNormalizedWeight(q, false);
					// Validate weight:
					if (QueryFlags.SESSION.isSet(weight.flags())) {
					  throw new UnsupportedOperationException("Multi-Partition Query: " + query);
					}
						
					// The template's collector applies the update to each document that matches
					// the query.
					context.search(weight, template.getCollector(IndexCore.this));
				  } finally {
					  context.decref();
				  }
                } finally {
                  qres.release();
                }
              } catch (IOException e) {
                throw new BradatoIOException(IndexEngineError.ADD_FAILED, e, "Partial update failed for query %s", query);
              } finally {
                searcher.decref();
              }
            }

            final Iterable<String> documentIds = message.getDocumentIds();
            if (documentIds != null) {
              for (String documentId : documentIds) {
                final BytesRef id = LuceneUtils.toIndexedId(documentId);
                for (Zone zone : updateZones) {
                  template.update(zone, id, documentId);    
                }
              }
            }				

		  return updateZones;
		} catch (UnsupportedOperationException e) {
		      throw new BradatoIOException(IndexEngineError.ADD_FAILED, "Partial update not supported: %s", e.getMessage());
		} catch (BradatoIOException e) {
			throw e;
		} catch (AlreadyClosedException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			throw new AlreadyClosedException("Out of memory" , e);
		} catch (Throwable e) {
			throw new BradatoIOException(IndexEngineError.ADD_FAILED, e, "Partial update failed");
		} finally {
			readLock.unlock();
		}		
	}

        /**
         * Called from bulkDelete while the read lock is already held; the lock is reentrant, so
         * taking it again here cannot block.
         */
        private void delete(final Zone[] deleteZones, Query query) throws BradatoIOException {
		readLock.lock();
		try {
                	final DeleteQuery delete = new DeleteQuery(this, deleteZones, query);

                	// A query that resolves to whole zones empties each matching zone with
                	// deleteAll, without searching.
                	final ZoneQuery zoneQuery = delete.getZoneQuery();
			if (zoneQuery != null) {
				for (Zone zone : deleteZones) {
				    if (zoneQuery.match(zone.getName())) zone.deleteAll(); 
				}
			} else if (delete.isPrimitive()) {
				for (final Zone zone: deleteZones) {
					zone.delete(query, delete.getQuery());
				}
				deleteByQueryCount.incrementAndGet();
			} else {          
				log.debug("Flushing index for delete query: %s", query);

				delete.delete();
				deleteByQueryCount.incrementAndGet();        
			}
		} catch (AlreadyClosedException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			throw new AlreadyClosedException("Out of memory" , e);
		} catch (Throwable e) {
			// There is no separate catch for BradatoIOException, so errors from the zones are
			// rewrapped as DELETE_BY_QUERY_FAILED.
			throw new BradatoIOException(IndexEngineError.DELETE_BY_QUERY_FAILED, e, "Delete failed for query %s", query);
		} finally {
			readLock.unlock();
		}        
	}
    
	private static void decref(ZoneContext[] readers) {
	  for (int i = 0; i < readers.length; i++) {
	    // Null slots are skipped, so an array that is only partly filled after a failure can still
	    // be released safely.
	    if (readers[i] != null) readers[i].decref();
	  }
	}
         
	/**
	 * Needed because commit and optimize hold only the shared read lock; without it, two commits
	 * could interleave zone commits and build searchers from mismatched contexts.
	 */
	private final Object newSearcherLock = new Object();
    
	/**
	 * Commits all zones and opens a new searcher.
	 * @throws BradatoIOException
	 */
	public SearcherContext commit(Commit message) throws BradatoIOException {
	  // The read lock lets ingest continue while a commit runs, and newSearcherLock keeps commits
	  // and optimizes from running together.
	  readLock.lock();
			
	  try {
	    
		  // atomic update
		  synchronized (newSearcherLock) {
			  final ZoneContext[] z = new ZoneContext[zones.length];
			  try {
				  for (int i = 0; i < zones.length; i++) {
					  // Zones commit in order; if zone k fails, the zones before it stay committed
					  // and no new searcher is built.
					  z[i] = zones[i].commit(message);
				  }
				  return searchers.newSearcher(this, z);
			  } finally {
				  decref(z);
			  }
		  }


	  } catch (AlreadyClosedException e) {
	    throw e;
	  } catch (OutOfMemoryError e) {
	    throw new AlreadyClosedException("Out of memory" , e);
	  } catch (Throwable e) {
	    throw new BradatoIOException(IndexEngineError.COMMIT_FAILED, e, "Commit failed");
	  } finally {
	    readLock.unlock();
	  }
	}
    
	/**
	 * Optimizes all zones and opens a new searcher.
	 * @throws BradatoIOException
	 */
	public SearcherContext optimize(Optimize message) throws BradatoIOException {
	  readLock.lock();
	  try {
	    
		  // atomic update
		  synchronized (newSearcherLock) {
			  final ZoneContext[] z = new ZoneContext[zones.length];
			  try {
				  for (int i = 0; i < zones.length; i++) {
			    	// Each zone is optimized in turn under the same monitor as commit, so an
			    	// optimize and a commit never build searchers at the same time.
			    	z[i] = zones[i].optimize(message);
				  }

				  return searchers.newSearcher(this, z);
			  } finally {
				  decref(z);
			  }
		  }

	  } catch (AlreadyClosedException e) {
	    throw e;
	  } catch (OutOfMemoryError e) {
	    throw new AlreadyClosedException("Out of memory" , e);
	  } catch (Throwable e) {
	    throw new BradatoIOException(IndexEngineError.OPTIMIZE_FAILED, e, "Optimize failed");
	  } finally {
	    readLock.unlock();
	  }
	}
    
	public void clear() throws BradatoIOException {
		readLock.lock();
		try {
			// Empties every zone, hidden ones included; a failure stops the loop, and the zones
			// before it stay cleared.
			for (int i = 0; i < zones.length; i++) 
		    zones[i].deleteAll();
		} catch (AlreadyClosedException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			throw new AlreadyClosedException("Out of memory" , e);
		} catch (Throwable e) {
			throw new BradatoIOException(IndexEngineError.CLEAR_FAILED, e, "Clear failed");
		} finally {
			readLock.unlock();
		}
	}
    
  /**
   * Closes the indexer.
   */
  public void close() {
    writeLock.lock();
    try {
      
      log.debug(
          "Closing IndexCore for engine %s",
          getEngineName());

      // TODO: if close fails, indexer needs to be sequestered

      this.receiving = false;
      // Both flags are cleared before any resource closes, so ensureOpen fails from this point on.
      this.open = false;


      synchronized (newSearcherLock) {
        // Searching stops at the checkpoint first, then the searchers close, then the zones; the
        // checkpoint itself and replication are left open here.
        checkpoint.stopSearching();

        // TODO: add searcher.closeAll()?
        searchers.close();

        for (int i = 0; i < zones.length; i++) {
          zones[i].close();
        }

        log.debug(
            "IndexCore for engine %s closed", getEngineName());

      }
    } finally {
      writeLock.unlock();
    }
    
  }
    
  /**
   * Closes the indexer and shuts down the checkpoint, zones and searchers.
   */
  public void shutdown() {
    writeLock.lock();

    try {
      
      synchronized (newSearcherLock) {      
        try {
          // Both the write lock and the monitor are reentrant, so close can take them again while
          // shutdown holds them.
          close();
        } finally {
          // The nested finally blocks make sure the checkpoint close, every zone shutdown and the
          // searcher shutdown are each attempted even if an earlier step throws.
          try {
            try {
              checkpoint.close();        
            } finally {
              for ( int i = 0; i < zones.length; i++ ) zones[i].shutdown();
            }
          } finally {
            searchers.shutdown();
          }
        }
      }
      
      // Any memory still reported after shutdown is added to a static counter shared by all
      // instances in the JVM; it keeps growing until resetLeakedBytes is called.
      leakedBytes.addAndGet(getMemoryUsage());
    } finally {
      writeLock.unlock();
    }
  }
  
  private static final AtomicLong leakedBytes = new AtomicLong(0);
  
  public static long getLeakedBytes() {
    return leakedBytes.get();
  }

  public static void resetLeakedBytes() {
    leakedBytes.set(0);
  }
}
