package com.bradato.platform.engine;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexZoneStatus;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.modules.Modules;
import com.bradato.app.config.spring.AieStartedServiceBean;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.app.config.zookeeper.ZooKeeperSchemaRepository;
import com.bradato.esb.audit.AuditUtils;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.index.GroupedMessageQueue;
import com.bradato.lucene.index.GroupedMessageStore;
import com.bradato.lucene.index.IndexCore;
import com.bradato.lucene.index.WriterConfig;
import com.bradato.lucene.index.Zone;
import com.bradato.lucene.index.document.DocumentFeedback;
import com.bradato.lucene.search.SearchConfig;
import com.bradato.lucene.search.SearcherContext;
import com.bradato.lucene.search.SearcherCore;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.lucene.store.IndexStorage;
import com.bradato.lucene.sync.IndexListener;
import com.bradato.lucene.util.Closeables;
import com.bradato.lucene.util.resources.CoreResources;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.platform.engine.admin.IndexAdminService;
import com.bradato.platform.engine.config.DefaultScoringModelRepository;
import com.bradato.platform.engine.config.ScoringModelRepository;
import com.bradato.platform.engine.config.ZooKeeperScoringModelRepository;
import com.bradato.platform.engine.util.PersistentNode;
import com.bradato.platform.messages.NullMessage;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.platform.tokenizer.TokenizerRepository;
import com.bradato.platform.util.PlatformContext;
import com.bradato.platform.util.SchemaRepository;
import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.Version;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.esb.GroupedMessage;
import com.bradato.sdk.esb.GroupedMessageId;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.ingest.Backup;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;
import com.bradato.service.Platform;
import com.bradato.service.ShutdownManager;
import com.bradato.sysstate.SystemState;
import com.bradato.util.BradatoLogger;
import com.bradato.zookeeper.ZooKeeperTokenizerRepository;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.lucene.store.AlreadyClosedException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Index and search engine for a single index partition, handling indexing sessions, commits,
 * optimizes and searches.
 */
public class BradatoEngine implements AieStartedServiceBean, RuntimeConfigurationAware {

    protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

    private static final EngineEventListener[] DEFAULT_LISTENERS = new EngineEventListener[0];

    public final static String PROTOCOL_QUERY = "QueryDispatch";
    public final static String PROTOCOL_CONTENT = "ContentDispatch";

    public final static BradatoEngine[] EMPTY_ARRAY = new BradatoEngine[0];

    // name of schema
    private String schemaName = "default";

    // core resources
    private Resources resources = new CoreResources();

    // explicit profiling port
    private Integer profilerPort = null;
    private Runnable shutdownHook;

    @Autowired(required=false)
    protected ProcessingFeedbackDocumentTagger feedbackTagger;

    @Autowired
    private SystemEventPublisher systemEvents;

    @Autowired
    private EngineServer server;

    @Autowired
    private EngineClient client;

    // currently open index core, or null if offline
    protected volatile IndexCore index = null;

    protected SearcherCore searchers = null;

    private GroupedMessageStore groupedMessages = null;

    private IndexListener indexListener = null;

    // replica configuration
    protected final EngineDef replicaConfig = new EngineDef();

    // ZooKeeper nodes
    private final Object engineNodeMutex = new Object();
    private PersistentNode engineNode = null;
    private NodeCache lockListener = null;

    // writer config
    private WriterConfig writerConfig = new WriterConfig();

    // search config
    private SearchConfig searchConfig = new SearchConfig();

    // master lock, shared by indexing sessions and exclusive while starting or stopping the engine
    private final Lock masterReadLock, masterWriteLock;

    // shutdown listener
    private volatile ShutdownListener shutdownListener = null;

    // raw core lock, read only for group replays and exclusive for commits/optimizes/deleteAll
    private final Lock commitLock, groupLock;

    // background optimize process semaphore
    private Semaphore optimizeSemaphore = null;

    // statistics
    private final AtomicLong lastCommitTime = new AtomicLong(0), totalCommitTime = new AtomicLong(0);
    private final AtomicLong lastOptimizeTime = new AtomicLong(0), totalOptimizeTime = new AtomicLong(0);
    private final AtomicLong commits = new AtomicLong(0), optimizes = new AtomicLong(0), backups = new AtomicLong();

    // commit & optimize flags
    private volatile boolean committing = false, optimizing = false, locked = false;

    @Autowired
    private TokenizerRepository tokenizers;

    private SchemaRepository schemas;

    private ScoringModelRepository scoringModels = null;

    // index storage, defines how index metadata is managed and backups are implemented
    private IndexStorage indexStorage = null;

    //list of possible listeners we will register with.
    private EngineEventListener[] allEventListeners = DEFAULT_LISTENERS;

    //listeners that will be notified of engine events such as commit and warm.
    protected EngineEventListeners eventListeners = null;

    //whether this engine is part of a cluster
    private boolean clustered = false;

	/**
	 * Creates a new engine instance.
	 */
    public BradatoEngine() {
        // Two read/write lock pairs. The master pair lets many indexing sessions share the read
        // side, while start and stop take the write side and so wait for every open session to
        // close.
        ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
        this.masterReadLock = rwl.readLock();
        this.masterWriteLock = rwl.writeLock();

        // In the second pair the read side is the group lock, which many group replays can hold at
        // once. The write side is the commit lock, which commits, optimizes and deleteAll take. A
        // commit therefore waits for running replays and blocks new ones, so a replayed group is
        // never split across a commit.
        ReentrantReadWriteLock cgl = new ReentrantReadWriteLock();
        this.groupLock = cgl.readLock();
        this.commitLock = cgl.writeLock();
    }

    /** @return flag indicating whether this engine is part of a cluster */
    public boolean isClustered() {
        return clustered;
    }

    /** @param value flag indicating whether this engine is part of a cluster */
    public void setClustered(boolean value) {
        this.clustered = value;
    }

    /** @return component name for the engine instance */
    public String getComponentName() {
        return replicaConfig.getQualifiedName();
    }

    /** @return schema name for the engine instance */
    public String getSchemaName() {
        return schemaName;
    }

    /** @param value schema name for the engine instance */
    public void setSchemaName(String value) {
        schemaName = value;
    }


    /** @return index name for the engine instance */
    public String getIndexName() {
        return replicaConfig.getIndexName();
    }

    /** @param value sets the index name for the engine instance */
    public void setIndexName(String value) {
        replicaConfig.setIndexName(value);
    }

    /** @return name for the engine instance */
    public String getEngineName() {
        return replicaConfig.getName();
    }

    /** @param value sets the name for the engine instance */
    public void setEngineName(String value) {
        replicaConfig.setName(value);
    }

    /** @return the logical operating mode of the engine instance */
    public EngineMode getEngineMode() {
        return replicaConfig.getMode();
    }

    /** @param value sets the logical operating mode of the engine instance */
    public void setEngineMode(EngineMode value) {
        replicaConfig.setMode(value);
    }

    /** @return the index partition number */
    public int getIndexPartition() {
        return replicaConfig.getPartition();
    }

    /** @param value the index partition number */
    public void setIndexPartition(int value) {
        replicaConfig.setPartition(value);
    }

    /** @param value specifies the Lucene profiling port or zero to disable */
    public void setProfilerPort(int value) {
        this.profilerPort = Integer.valueOf(value);
    }

    /** @return the server the engine uses to handle request */
    public EngineServer getServer() {
        return server;
    }

    /** @param value the server the engine uses to handle requests */
    public void setServer(EngineServer value) {
        server = value;
    }

    /** @return the client the engine uses to send environment requests */
    public EngineClient getClient() {
        return client;
    }

    /** @param value the client the engine uses to send environment requests */
    public void setClient(EngineClient value) {
        client = value;
    }

    public IndexStorage getIndexStorage() {
        return indexStorage;
    }

    /** @param value the storage backend for the engine */
    public void setIndexStorage(IndexStorage value) {
        indexStorage = value;
    }

    /** @return the search configuration for the engine */
    public SearchConfig getSearchConfig() {
        return searchConfig;
    }

    /** @param value the search configuration for the engine */
    public void setSearchConfig(SearchConfig value) {
        searchConfig = value;
    }

    /** @return the writer configuration for the engine */
    public WriterConfig getWriterConfig() {
        return writerConfig;
    }

    /** @param value the writer configuration for the engine */
    public void setWriterConfig(WriterConfig value) {
        writerConfig = value;
    }

    /** @return the scoring model repository */
    public ScoringModelRepository getScoringModels() {
        return scoringModels;
    }

    /** @return the processing feedback document tagger, or null if not configured */
    public ProcessingFeedbackDocumentTagger getFeedbackTagger() {
        return feedbackTagger;
    }

    /** @param value the processing feedback document tagger */
    public void setFeedbackTagger(ProcessingFeedbackDocumentTagger value) {
        feedbackTagger = value;
    }

    /** @return the tokenizer repository */
    public TokenizerRepository getTokenizers() {
        return tokenizers;
    }

    /** @param value the tokenizer repository */
    public void setTokenizers(TokenizerRepository value) {
        tokenizers = value;
    }

    /** @param value a system event publisher for broadcasting fatal errors */
    public void setSystemEventPublisher(SystemEventPublisher value) {
        systemEvents = value;
    }

    /** @return the semaphore used to limit the number of concurrent optimize tasks */
    public Semaphore getOptimizeSemaphore() {
        return optimizeSemaphore;
    }

    /** @param value the optimize semaphore used to limit the number of concurrent optimize tasks */
    public void setOptimizeSemaphore(Semaphore value) {
        optimizeSemaphore = value;
    }

    @Override
    public void updateRuntimeConfiguration(Configuration value) {
        this.schemas = value;
    }

    /** @return the schema repository */
    public SchemaRepository getSchemaRepository() {
        return schemas;
    }

    /** @param value the schema repository */
    public void setSchemaRepository(SchemaRepository value) {
        schemas = value;
    }

    /**
     * @param value list of listeners that will get notification on certain engine events.
     */
    @Autowired(required=false)
    public void setEventListeners(EngineEventListener... value) {
        allEventListeners = value != null ? value : DEFAULT_LISTENERS;
    }

    /**
     * @param value the list of scoring model components
     */
    @Autowired(required=false)
    public void setScoringModels(ScoringModel... value) {
        this.scoringModels = new DefaultScoringModelRepository(value);
    }

    /** @return the version of the node */
    protected String getNodeVersion() {
        String version = Version.getOfficialVersion();
        final int patch = Modules.getPatchVersion();
        // The patch suffix is added only when the patch version is nonzero. For example, patch 3
        // gives "<version> p3".
        if(patch != 0) {
            version += " p";
            version += patch;
        }
        return version;
    }

    /** @return an updated engine status snapshot */
    public IndexEngineStatus getIndexStatus() throws BradatoException {
        IndexEngineStatus status = new IndexEngineStatus();
        status.setName(getComponentName());
        status.setNodeName(Platform.instance.getNodeName());
        status.setNodeVersion(getNodeVersion());
        status.setUri(replicaConfig.getEngineUri().toString());
        // Without an explicit port, the profiler host uses the platform's profiler offset port.
        // With a port of 0 or less, no profiler host is set.
        if(profilerPort == null) {
            status.setProfilerHost(replicaConfig.getHost() + ":" + Platform.instance.getPort(DefaultEndpoints.Ports.PROFILER_OFFSET));
        } else if(profilerPort > 0) {
            status.setProfilerHost(replicaConfig.getHost() + ":" + profilerPort);
        }
        getEngineStatus(status);
        return status;
    }

    /**
     * Updates the index and searcher statistics of the supplied status.
     * @param indexStatus status to be updated.
     */
    public void getEngineStatus(IndexEngineStatus indexStatus) {
        // Both fields are read once into local variables, so a stop running at the same time
        // cannot make them null in the middle of the report.
        IndexCore core = index;
        Map<String, IndexZoneStatus> zoneMap = new HashMap<String, IndexZoneStatus>();

        if(core != null) {
            eventListeners.addStatus(indexStatus);
            core.getMergeStatistics().getStatus(indexStatus);
            indexStorage.addStatus(indexStatus);
            indexStatus.setCommitting(committing);
            indexStatus.setOptimizing(optimizing);

            // global synchronization stats
            indexStatus.setPartitionVersion(core.getCheckpoint().toString());
            indexStatus.setMasterVersion(core.getCheckpoint().getMasterVersion());

            // set zones
            indexStatus.setZones(core.getZoneStatus());

            // zero counters
            indexStatus.setTotalDocuments(0);
            indexStatus.setSystemDocuments(0);
            indexStatus.setIndexSize(0);
            indexStatus.setUpdateCount(0);
            indexStatus.setPartialUpdateCount(0);
            indexStatus.setDeleteCount(0);
            indexStatus.setRecovering(false);
            indexStatus.setSegmentCount(0);
            indexStatus.setRecoveryOps(0);
            indexStatus.setRecoveryTime(0);
            indexStatus.setRecoverySize(0);
            indexStatus.setRecoveryProgress(0);

            // sum zone statistics
            for(IndexZoneStatus zone : indexStatus.getZones()) {
                zoneMap.put(zone.getZoneName(), zone);
                // Documents in system zones are counted separately and left out of the total and
                // active document counts.
                if(zone.isSystemZone()) {
                    indexStatus.setSystemDocuments(indexStatus.getSystemDocuments() + zone.getTotalDocuments());
                } else {
                    indexStatus.setTotalDocuments(indexStatus.getTotalDocuments() + zone.getTotalDocuments());
                }
                indexStatus.setSegmentCount(indexStatus.getSegmentCount() + zone.getSegmentCount());
                indexStatus.setIndexSize(indexStatus.getIndexSize() + zone.getIndexSize());
                indexStatus.setUpdateCount(indexStatus.getUpdateCount() + zone.getUpdateCount());
                indexStatus.setPartialUpdateCount(indexStatus.getPartialUpdateCount() + zone.getPartialUpdateCount());
                indexStatus.setDeleteCount(indexStatus.getDeleteCount() + zone.getDeleteCount());
                indexStatus.setRecovering(indexStatus.isRecovering() || zone.isRecovering());
                indexStatus.setRecoveryOps(indexStatus.getRecoveryOps() + zone.getRecoveryOps());
                indexStatus.setRecoveryTime(indexStatus.getRecoveryTime() + zone.getRecoveryTime());
                // Recovery progress is a sum over zones, not an average. For example, two zones at
                // 40 and 60 give 100.
                indexStatus.setRecoveryProgress(indexStatus.getRecoveryProgress() + zone.getRecoveryProgress());
                indexStatus.setRecoverySize(indexStatus.getRecoverySize() + zone.getRecoverySize());
            }

            // Memory used by queued grouped messages is included in the reported index size.
            if(groupedMessages != null) {
                // account for grouped message RAM use
                indexStatus.setIndexSize(indexStatus.getIndexSize() + groupedMessages.ramBytesUsed());
            }

            // core statistics
            indexStatus.setDeleteByQueryCount(core.getDeleteByQueryCount());
            indexStatus.setDeprecatedSegments(core.getDeprecatedSegments());
            indexStatus.setCommitCount((int) commits.get());
            indexStatus.setLastCommitTime(lastCommitTime.get());
            indexStatus.setTotalCommitTime(totalCommitTime.get());
            indexStatus.setOptimizeCount((int) optimizes.get());
            indexStatus.setLastOptimizeTime(lastOptimizeTime.get());
            indexStatus.setTotalOptimizeTime(totalOptimizeTime.get());

            indexStatus.setSearchCacheStatus(core.getCacheConfig().getSearchCacheStatistics().status());
            indexStatus.setFilterCacheStatus(core.getCacheConfig().getFilterCacheStatistics().status());
            indexStatus.setDocumentCacheStatus(core.getCacheConfig().getDocumentCacheStatistics().status());
        }

        SearcherCore sc = searchers;
        if(sc != null) {
            // add searcher counters if available
            indexStatus.setQueryErrors(sc.getErrorCount());
            indexStatus.setQueryCount(sc.getSearchCount());
            indexStatus.setTotalQueryTime(sc.getTotalQueryTime());
            indexStatus.setStreamCount(sc.getStreamCount());
            indexStatus.setTotalStreamTime(sc.getTotalStreamTime());

            // collect zone reference counts
            indexStatus.setActiveDocuments(0);
            long activeDocs = 0;
            // Active document counts are only applied to zones that the core reported. Entries for
            // unknown zone names are skipped.
            for(SearcherCore.ActiveDocuments d = sc.getActiveDocuments(); d != null; d = d.next) {
                IndexZoneStatus zone = zoneMap.get(d.zoneName);
                if(zone != null) {
                    zone.setActiveDocuments(d.count);
                    if(!zone.isSystemZone()) {
                        indexStatus.setActiveDocuments(d.count + indexStatus.getActiveDocuments());
                    }
                }
            }
        }
    }

    /**
     * @return the targeted schema in the repository (its default schema when the index names none),
     * or null if no schema repository is configured
     */
    public Schema getSchema() {
        if (schemas == null) {
            return null;
        }
        return getSchemaName() != null ? schemas.getSchema(getSchemaName()) : schemas.getDefaultSchema();
    }

    /** @return the engine resources (CoreResources by default) */
    public Resources getResources() {
        return resources;
    }

    /** @return the engine configuration object */
    public EngineDef getEngineDef() {
        return replicaConfig;
    }

    /** Constructs a new index core for this engine. */
    protected IndexCore openIndexCore() throws BradatoIOException {
        return new IndexCore(this);
    }

    /**
     * Returns the current index core, throwing an exception if the engine is offline.
     */
    public IndexCore getIndexCore() throws BradatoException {
        IndexCore core = index;
        if(core != null) {
            return core;
        }
        throw new BradatoException(IndexEngineError.OFFLINE_ERROR, "Index engine is offline");
    }

    /**
     * Starts an indexing session against the indexer.
     * @param groupId If non-null, the client id and group from the batch should be passed for transaction support.
     * @return an indexing session, you must call {@link Closeable#close()  close} when you are done with the session.
     * @throws BradatoException if the index is not available for indexing
     */
    public IndexingSession startSession(UUID clientId, GroupedMessageId groupId) throws BradatoException {
        return startSession(clientId, groupId, false);
    }

    /**
     * Starts an indexing session against the indexer.
     * @param groupId If non-null, the client id and group from the batch should be passed for transaction support.
     * @param acquireLock if <code>true</code>, the group lock is held for the whole session to keep
     * commits from running concurrently.
     *
     * @return an indexing session, you must call {@link Closeable#close()  close} when you are done with the session.
     * @throws BradatoException if the index is not available for indexing
     */
    public IndexingSession startSession(UUID clientId, GroupedMessageId groupId, boolean acquireLock) throws BradatoException {

        // always acquire master read lock and close it when session is closed
        masterReadLock.lock();

        // The read lock taken here only covers the offline check and the construction. The
        // IndexingSession constructor takes its own master read lock, which close() releases, so
        // the caller's lock is always released in finally. Because the lock is reentrant, the
        // constructor's acquire cannot block against a waiting writer while this thread already
        // holds the read side.
        try {
            IndexCore core = getIndexCore();
            core.ensureOpen();

            // When acquireLock is set, the session holds the group (read) lock until close().
            // Commits, which need the write side, are kept out for the whole session, while other
            // locked sessions can still run at the same time.
            if(acquireLock) {
                return new IndexingSession(clientId, groupId, groupLock, core);
            }
            return new IndexingSession(clientId, groupId, null, core);

        } finally {
            masterReadLock.unlock();
        }
    }

    /** @return a new index listener for this engine */
    protected IndexListener newIndexListener() throws BradatoException, BradatoIOException {
        return new IndexListener(replicaConfig, getIndexCore());
    }

    @Override
    public void afterAieStarted() throws BradatoException {
        startComponent();
    }

    /**
     * Registers this engine with the environment by creating its engine node.
     */
    public void register() {
        synchronized(engineNodeMutex) {
            if(engineNode == null) {
                engineNode = replicaConfig.engineNode();
            }
        }
    }

    /**
     * Unregisters this engine from the environment.
     */
    public void unregister() {
        synchronized(engineNodeMutex) {
            if(engineNode != null) {
                try {
                    engineNode.close();
                    engineNode = null;
                } catch(IOException e) {
                    // keep going but log warning
                    log.warn(SearchEngineError.ENGINE_OFFLINE, e, "Failed to unregister engine");
                }
            }
        }
    }

    /**
     * Performs common component initialization. Subclasses can override, but should call {@code super.startComponent()}
     * in their overridden method.
     *
     * @throws BradatoException if the component fails to start
     */
    public void startComponent() throws BradatoException {

        // setup logger component
        final String previousComponent = replicaConfig.setLoggerComponentName();
        // The logger component name is set before locking and restored in the outer finally, so it
        // is reverted even if acquiring the lock or starting fails.
        try {
            // grab write lock
            masterWriteLock.lock();
            try {
                // Starting an engine that is already running does nothing. Note that this return
                // still runs both finally blocks.
                if(index != null) {
                    return;
                }

                // register shutdown hook
                registerShutdownHook();

                // check upgrade
                indexStorage.upgrade(replicaConfig);

                // setup repositories if not injected
                if(scoringModels == null) {
                    scoringModels = new ZooKeeperScoringModelRepository();
                }
                if(schemas == null) {
                    schemas = new ZooKeeperSchemaRepository();
                }
                if(tokenizers == null) {
                    tokenizers = new ZooKeeperTokenizerRepository();
                }

                // clear flags
                committing = false;
                optimizing = false;

                // initialize and start server if configured
                if(server != null) {
                    server.startServer();
                    server.configure(replicaConfig);
                    server.register(this);
                }

                //Create the engine event listeners based on the configured listeners.
                this.eventListeners = new EngineEventListeners(getIndexName(), allEventListeners);


                // start search engine
                final long startTime = System.currentTimeMillis();
                try {
                    log.info("Starting %s in %s mode", getComponentName(), replicaConfig.getMode());

                    // open core & start searchers
                    this.index = openIndexCore();
                    this.searchers = index.getSearchers();

                    // searcher mode, start listener
                    if(replicaConfig.getMode() == EngineMode.READONLY) {
                        this.indexListener = newIndexListener();
                        indexListener.register();
                    }

                    if(replicaConfig.getMode().indexer) {
                        // warm current searcher and start receiving with zone recovery
                        startIndexing();
                    }
                    final long startupTime = System.currentTimeMillis() - startTime;
                    final IndexEngineStatus status = getIndexStatus();
                    log.info("Started %s in %s mode [time=%dms, disk=%s]", getComponentName(), replicaConfig.getMode(), startupTime, diskCacheStatus(status));
                } catch (BradatoIOException e) {
                    // Any startup failure stops the engine before the error is rethrown, so a
                    // partially opened core, listener or hook is not left behind. The write lock
                    // is still held at this point, and the stop can take it again because the lock
                    // is reentrant.
                    stopComponent();
                    throw e.getBradatoException();
                } catch (BradatoException e) {
                    stopComponent();
                    throw e;
                } catch (Exception e) {
                    stopComponent();
                    throw new BradatoException(IndexEngineError.OPEN_FAILED, e, "Failed to start index: %s", e.getMessage());
                }
            } finally {
                masterWriteLock.unlock();
            }
        }
        finally {
            // revert logger component name
            replicaConfig.setLoggerComponentName(previousComponent);
        }
    }

    protected String diskCacheStatus(IndexEngineStatus status) {
        StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        buffer.append(status.getDiskCacheType());
        // The "reads" label is filled from the write counter, and the rate is computed from writes
        // divided by read time. Each part is added only when its value is nonzero.
        if(status.getDiskCacheWrites() != 0) {
            buffer.append(", reads=").append(LuceneUtils.formatBytes(status.getDiskCacheWrites()));
        }
        if(status.getDiskCacheReadTime() != 0) {
            buffer.append(", readRate=").append(LuceneUtils.dataRate(status.getDiskCacheWrites(), status.getDiskCacheReadTime()));
        }
        if(status.getDiskCacheSize() != 0) {
            buffer.append(", size=").append(LuceneUtils.formatBytes(status.getDiskCacheSize()));
        }
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Returns true when the engine is currently running.
     * @return - true if the engine is currently running
     */
    public boolean isRunning() {
        return index != null;
    }

    /**
     * Starts receiving updates, recovers the zones and replays completed message groups.
     * On failure the engine is stopped.
     */
    protected void startIndexing() {
        String previousComponent = replicaConfig.setLoggerComponentName();
        try {
            masterWriteLock.lock();
            try {
                if(index != null) {

                    // start indexing, then recover and then load group cache queues
                    final SearcherContext searcher = index.startReceiving();
                    if(searcher != null) {
                        searcher.open();
                        preSearch(searcher, EngineEvent.WARM);
                        searcher.commit();
                    }

                    index.recover();
                    groupedMessages = new GroupedMessageStore(indexStorage, replicaConfig);

                    // force complete the group queues
                    for(GroupedMessageQueue queue : groupedMessages.getComplete()) {
                        IndexingSession session = new IndexingSession(queue, index);
                        try {
                            session.flushGroup();
                        } finally {
                            session.close();
                        }
                    }
                }
            } catch (Throwable e) {
                // should never happen
                log.warn(IndexEngineError.OPEN_FAILED, e, "Engine %s failed to start indexing for %s", getComponentName(), replicaConfig.getPartitionName());
                // stopComponent runs even if publishing the event throws.
                try {
                    // try to notify admin server and then shutdown to force restart
                    indexError(e);
                } finally {
                    stopComponent();
                }
            } finally {
                masterWriteLock.unlock();
            }
        }
        finally {
            // revert logger component name
            replicaConfig.setLoggerComponentName(previousComponent);
        }
    }

    /*
     * Fatal error handling for an AlreadyClosedException. This is usually
     * thrown when the core is shutting down (the index is broken),
     * the writer is missing or failed to initialize during startup, or the
     * disk is full. The error is reported as a system event and the engine
     * is shut down asynchronously.
     */
    private final Object fatalErrorMutex = new Object();
    private Throwable lastFatalError = null;

    /**
     * The cause is compared by identity with the last one handled. Repeated
     * AlreadyClosedExceptions that wrap the same cause start only one shutdown, while a different
     * cause starts another.
     */
    private void fatalError(AlreadyClosedException e) {
        // make sure we only handle this a single time
        synchronized (fatalErrorMutex) {
            final Throwable cause = e.getCause() != null ? e.getCause() : e;
            if(cause != lastFatalError) {
                lastFatalError = cause;

                // log error
                log.error(IndexEngineError.FATAL_ERROR, cause, "Fatal error occurred while indexing");

                try {
                    // put message in system events
                    indexError(cause);
                } finally {
                    // request asynchronous shutdown
                    new ShutdownThread().start();
                }
            }
        }
    }

    /**
     * Simple class to shutdown the engine on a separate thread.
     */
    private final class ShutdownThread extends Thread {

        @Override
        public void run() {
            stopComponent();
        }
    }

    /**
     * Recursively extracts fatal error description suitable
     * for a system event log.
     * @param cause - the cause of the fatal error
     * @return a description of the error
     */
    private String getMessage(Throwable cause) {

        // skip throw wrappers for a message
        if(cause instanceof AlreadyClosedException) {
            // check the unwrapped throwable first
            final String message = getMessage(cause.getCause());
            return message != null ? message : cause.getMessage();
        }

        // build text
        if(cause != null) {
            String className = cause.getClass().getSimpleName();
            final String message = cause.getMessage();
            // The format is the simple class name followed by the message. For example, an
            // IOException with message "disk full" becomes "IOException: disk full".
            return message != null ? className + ": " + message : className;
        }

        return null;
    }

    /**
     * Submits a platform event to the admin server that the index engine has died.
     * @param cause the error that stopped the index engine
     */
    private void indexError(Throwable cause) {

        if(systemEvents != null) {
            // unroll error
            final String message = getMessage(cause);
            // When no message can be built, no event is published. This only happens for a null
            // cause.
            if(message != null) {
                final SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_FATAL, "Index", "Index Engine Error: " + message);
                event.addMetadata("IndexFeature", replicaConfig.getIndexName());
                event.addMetadata("PartitionName", replicaConfig.getPartitionName());
                event.addMetadata("EngineName", replicaConfig.getName());
                systemEvents.publishSystemEvent(event);
            }
        }
    }

    /**
     * Stops all engine services but does not terminate the Spring context or AIE engine.
     */
    public void stopComponent() {
        // The hook is always unregistered after shutdown. The ShutdownHook itself calls
        // stopComponentInternal directly, because unregistering from inside a running hook is not
        // wanted.
        try {
            stopComponentInternal();
        } finally {
            unregisterShutdownHook();
        }
    }

    private void stopComponentInternal() {
        // setup logger component
        final String previousComponent = replicaConfig.setLoggerComponentName();
        try {
            log.info("Shutting down engine %s", getComponentName());
            masterWriteLock.lock();
            try {
                // The steps are nested in finally blocks so that each shutdown step still runs if
                // an earlier one throws. index is always set to null, and shutdown listeners are
                // always notified.
                try {
                    // close components in reverse order
                    if(lockListener != null) {
                        Closeables.close(lockListener);
                        lockListener = null;
                    }

                    // shutdown search listener
                    if(indexListener != null) {
                        indexListener.close();
                        indexListener = null;
                    }

                    if(index != null) {
                        // close index core
                        try {
                            // The core stops receiving updates before it is shut down. Afterwards
                            // index is null, so isRunning and getIndexCore report the engine as
                            // offline.
                            index.stopReceiving();
                        } finally {
                            try {
                                index.shutdown();
                            } finally {
                                index = null;
                            }
                        }
                    }
                } finally {
                    notifyShutdown();
                }
            } finally {
                masterWriteLock.unlock();
            }
        } finally {
            // revert previous logger component
            replicaConfig.setLoggerComponentName(previousComponent);
        }
    }

    private void notifyShutdown() {
        // notify shutdown
        final ShutdownListener listener = shutdownListener;
        if(listener != null) {
            listener.handleShutdown(this);
        }
    }

    /**
     * Handles an incoming engine service connection, passing the request
     * through to the searcher core.
     * @param request
     * @throws BradatoException if an error occurs servicing the connect request
     */
    public void doConnect(EngineRequest request) throws BradatoException {
        searchers.handle(request);
    }

    /** @return <code>true</code> if an engine start operation is allowed via the management interface */
    protected boolean allowStartEngine() {
        return index == null;
    }

    /** @return <code>true</code> if an engine stop operation is allowed via the management interface */
    protected boolean allowStopEngine() {
        return false;
    }

    private void redirect(OutputStream out, String path) throws IOException {
        final OutputStreamWriter w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write("<html><head><meta http-equiv=\"refresh\" content=\"0; url=");
        w.write(path);
        w.write("\"/></head><body></body></html>");
        w.flush();
    }

    /**
     * Handles an web GET request for the engine statistics page.
     * @param uri
     * @param out
     * @throws IOException
     * @throws BradatoException
     */
    public void doGet(EngineServer server, EngineRequest request, URI uri, OutputStream out) throws IOException, BradatoException {
        String action = request.getParameter("action");

        if("status".equals(action)) {
            // export status
            IndexAdminService.toXML(getIndexStatus(), out);
        } else if("start".equals(action)) {
            // start engine
            startComponent();
            redirect(out, uri.getPath());
        } else if("stop".equals(action) && allowStopEngine()) {
            // stop engine
            stopComponent();
            redirect(out, uri.getPath());
        } else if("startProfiler".equals(action)) {
            if(server.getProfiler() != null) {
                server.getProfiler().start();
            }
            redirect(out, uri.getPath());
        } else if("stopProfiler".equals(action)) {
            if(server.getProfiler() != null) {
                server.getProfiler().stop();
            }
            redirect(out, uri.getPath());
        } else if("captureSnapshot".equals(action)) {
            if(server.getProfiler() != null) {
                server.getProfiler().captureSnapshot();
            }
            redirect(out, uri.getPath());
        } else if("clearSnapshots".equals(action)) {
            if(server.getProfiler() != null) {
                server.getProfiler().clear();
            }
            redirect(out, uri.getPath());
        } else {
            // else export view
            EngineExport.engineStatus(server, this, out);
        }
    }

    /**
     * Handles a web POST request, dispatching the object data by its type.
     * @param request
     * @param value - object data to interpret
     * @return the result data for the request
     * @throws BradatoException if an error occurs serving the POST
     */
    public Object doPost(EngineRequest request, Object value) throws BradatoException {

        // handle by item type
        if(value instanceof OpenSearcherRequest) {
            if(indexListener != null) {
                indexListener.handleNotification((OpenSearcherRequest)value);
                return value;
            }
            throw new BradatoException(SearchEngineError.ENGINE_OFFLINE, "IndexListener Offline");
        } else if(value instanceof IndexStatusRequest) {
            return getIndexStatus();
        } else if(value instanceof PlatformMessage) {
            return handleMessage((PlatformMessage)value);
        }

        throw new UnsupportedOperationException("Unsupported Request: " + value);
    }

    /**
     * Extensible message handler. Called when receiving a platform message that does not have an explicit indexer method (as in Commit and Optimize).
     * @throws BradatoException if an error occurs handling the message
     */
    public PlatformMessage handleMessage(PlatformMessage message) throws BradatoException {
        // noop
        return message;
    }

    /**
     * Processes an index message in a new indexing session.
     *
     * @param message the message to be processed
     *
     * @throws BradatoException if an error occurs executing the message
     */
    public final void process(IndexMessage message) throws BradatoException {
        // A null message is ignored. Closed-index errors from a session are reported to the caller
        // as OFFLINE_ERROR and do not trigger the fatal handling here.
        if(message != null) {
            try {
                final GroupedMessageId groupId = message instanceof GroupedMessage ? ((GroupedMessage)message).getGroupedMessageId() : null;
                final IndexingSession session = startSession(message.getClientId(), groupId);
                try {
                    session.process(message);
                } finally {
                    session.close();
                }
            } catch(org.apache.lucene.store.AlreadyClosedException e) {
                throw new BradatoException(IndexEngineError.OFFLINE_ERROR, "Index engine is offline");
            }
        }
    }

    /**
     * Processes a batch of documents in a new indexing session.
     *
     * @param documents a document list to be processed
     *
     * @throws BradatoException if an error occurs executing the message
     */
    public final void process(DocumentList documents) throws BradatoException {
        if(documents != null) {
            try {
                final IndexingSession session = startSession(documents.getClientId(), documents.getGroupedMessageId());
                try {

                    // An empty list still goes through the session, so a grouped client can mark
                    // the group complete with it.
                    if(documents.size() == 0) {
                        // handle null messages explicitly
                        session.processNullMessage();
                    } else {
                        session.process(documents);
                    }
                } finally {
                    session.close();
                }
            } catch(org.apache.lucene.store.AlreadyClosedException e) {
                throw new BradatoException(IndexEngineError.OFFLINE_ERROR, "Index engine is offline");
            }
        }
    }

    /**
     * Executes a bulk update request directly, without context or document objects.
     *
     * @param update
     *
     * @throws BradatoException if an error occurs during the update process
     */
    public final void update(BulkUpdate update) throws BradatoException {
        // start single message session w/ no context
        final IndexingSession session = startSession(update.getClientId(), update.getGroupedMessageId());
        try {
            session.update(update);
        } finally {
            session.close();
        }
    }

    /**
     * Executes a commit request directly, without context or document objects.
     *
     * @param message
     *
     * @throws BradatoException if an error occurs during the commit
     */
    public final void commit(Commit message) throws BradatoException {
        // start single message session w/ no context
        final IndexingSession session = startSession(message.getClientId(), null);
        try {
            session.commit(message);
        } finally {
            session.close();
        }
    }

    /**
     * Executes an optimize request directly, without context or document objects.
     *
     * @throws BradatoException if an error occurs during the optimize
     */
    public final void optimize(Optimize message) throws BradatoException {
        // start single message session w/ no context
        final IndexingSession session = startSession(message.getClientId(), null);
        try {
            session.optimize(message);
        } finally {
            session.close();
        }
    }

    /**
     * Deletes all documents from the index.
     *
     * @throws BradatoException if an error occurs during the delete
     */
    public final void deleteAll() throws BradatoException {
        // start single message session w/ no context
        final IndexingSession session = startSession(null, null);
        try {
            session.deleteAll();
        } finally {
            session.close();
        }
    }

    /**
     * Processes a new searcher context. The searcher is warmed, listeners are notified and search preprocessing is run.
     *
     * @param searcher the context to warm and publish
     * @param event the events that triggered this searcher
     * @throws IOException   if the context fails to warm or generates an index error
     */
    public void preSearch(SearcherContext searcher, EngineEvent... event) throws IOException {

        // warms the searcher
        searchers.warm(searcher);

        //in case this indexer is also co-located with a searcher.
        notify(event);

        // searcher is open, commencing search preprocessing
        searcher.preSearch();
    }

    public void notify(EngineEvent... event) {

        //notify event listeners
        this.eventListeners.handleEngineEvent(this, EnumSet.copyOf(Arrays.asList(event)));
    }

    /**
     * Processes a searcher produced by a commit or optimize. If an error
     * occurs during the post-commit process the searcher is rolled back.
     *
     * @param core the index core to post-process
     * @param searcher the committed searcher to process
     * @param event the committed events
     * @throws BradatoException if an index error occurs affecting the commit process
     */
    public void postCommit(IndexCore core, SearcherContext searcher, EngineEvent... event) throws BradatoException {
        // If replication or warming fails, the searcher is rolled back. It is committed only when
        // every step succeeded. Plain IOExceptions are turned into unchecked RuntimeExceptions.
        boolean success = false;
        try {

            // open searcher stream
            searcher.open();

            // replicate the searcher and then publish it
            index.replicate(searcher);

            // continue with search services preprocessing
            preSearch(searcher, event);

            // signal success to commit block
            success = true;
        } catch(BradatoIOException e) {
            throw e.getBradatoException();
        } catch(IOException e) {
            // convert to runtime exception
            throw new RuntimeException(e);
        } finally {
            if(success) {
                searcher.commit();
            } else {
                searcher.rollback();
            }
        }

    }

    /**
     * Returns the pending generation, if one is available. This can only occur when
     * the search engine is currently opening a newly committed index generation.
     */
    public SearcherContext pendingGeneration() {
        return searchers.getNewSearcher();
    }

    /**
     * Returns the current index searcher, throwing an exception if none is available.
     * @return an index context with an available searcher
     * @throws BradatoException if no searcher is available
     */
    public SearcherContext currentGeneration() throws BradatoException {
        SearcherContext searcher = searchers.getSearcher();
        if(searcher == null) {
            throw new BradatoException(SearchEngineError.ENGINE_OFFLINE, "Search engine is offline");
        }
        return searcher;
    }

    /**
     * Perform the task of searching an index.
     * @param message The query response to be processed.
     * @return The query response.
     * @throws BradatoException if the search fails
     */
    public QueryResponse trySearch(QueryResponse message) throws BradatoException {
        try {
            return searchers.trySearch(message);
        } catch(BradatoIOException e) {
            throw e.getBradatoException();
        } catch(IOException e) {
            throw new BradatoException(SearchEngineError.SEARCH_ERROR, e, "Search failed: %s", e.getMessage());
        } catch (BradatoRuntimeException e) {
            throw e.getBradatoException();
        } catch(RuntimeException e) {
            throw new BradatoException(SearchEngineError.SEARCH_ERROR, e, "Search failed: %s", e.getMessage());
        }
    }

    /**
     * Perform the task of searching an index and streaming the results to a sink object.
     * @param request The query request to be processed.
     * @return False if the current searcher cannot service the request.
     */
    public boolean trySearch(QueryResponseStream stream, QueryRequest request) throws BradatoException {
        try {
            return searchers.trySearch(stream, request);
        } catch(BradatoIOException e) {
            throw e.getBradatoException();
        } catch(IOException e) {
            throw new BradatoException(SearchEngineError.SEARCH_ERROR, e, "Search failed: %s", e.getMessage());
        } catch (BradatoRuntimeException e) {
            throw e.getBradatoException();
        } catch(RuntimeException e) {
            throw new BradatoException(SearchEngineError.SEARCH_ERROR, e, "Search failed: %s", e.getMessage());
        }
    }

    /**
     * Represents a single indexing session, applying updates to the index core while holding the session locks.
     */
    public final class IndexingSession implements GroupedMessageQueue.GroupMessageOutput, Closeable {

        private final IndexCore core;
        private final GroupedMessageId groupId;
        private final UUID clientId;
        private GroupedMessageQueue group = null;
        private final Lock sessionLock;
        private Map<Zone, Zone> zones = null;

        /**
         *
         * @param groupId if not null is used to look up the client group during each operation
         * @param sessionLock if not null a lock to acquire around the entire session
         * @param core the index core to apply operations against
         */
        public IndexingSession(UUID clientId, GroupedMessageId groupId, Lock sessionLock, IndexCore core) {
            // Acquire order is master read lock first, then the optional session lock. close()
            // releases them in reverse order: session lock, then master lock.
            this.clientId = clientId;
            this.groupId = groupId;
            this.core = core;
            this.sessionLock = sessionLock;

            // always acquire master read lock during session
            masterReadLock.lock();

            // optionally acquire session read lock, which must be released in session close
            if(sessionLock != null) {
                log.info("Acquiring session lock for engine %s", getComponentName());
                sessionLock.lock();
            }
        }

        /**
         * Creates an indexing session for a grouped message queue flush.
         */
        public IndexingSession(GroupedMessageQueue queue, IndexCore core) {
            // This constructor is used only for replaying completed groups from startIndexing. It
            // takes no session lock, because flushGroup takes the group lock itself around the
            // replay.
            this.clientId = queue.getClientId();
            this.groupId = new GroupedMessageId(queue.getGroupId());
            this.core = core;
            this.sessionLock = null;
            this.group = queue;

            // always acquire master read lock during session
            masterReadLock.lock();
        }

        /**
         * @return the group replay queue, loading from cache if necessary
         */
        private GroupedMessageQueue getGroup() throws IOException {
            // The group is loaded lazily, once per session, from the grouped message store. It
            // stays null for ungrouped sessions.
            if(group == null && groupId != null) {
                group = groupedMessages.get(clientId, groupId.getGroupId());
            }
            return group;
        }

        @Override
        public String toString() {
            return getComponentName();
        }

        /**
         * Adds a fault tolerant zone to the session tracking; tracked zones have their logs flushed on close.
         * @param zone a possibly null zone
         */
        private void trackZone(Zone zone) {
            // Only fault tolerant zones are tracked. The map is keyed by the zone itself and acts
            // as a set, so each zone's log is flushed once per session no matter how many
            // documents touched it.
            if(zone != null && zone.isFaultTolerant()) {
                if(zones == null) {
                    zones = new HashMap<Zone, Zone>();
                }
                zones.put(zone, zone);
            }
        }

        /**
         * Adds a list of fault tolerant zones to the session tracking; tracked zones have their logs flushed on close.
         * @param zones - a possibly null list of zones
         */
        private void trackZone(Zone... zones) {
            if(zones != null) {
                for(Zone zone : zones) {
                    trackZone(zone);
                }
            }
        }

        public void process(IndexMessage message) throws BradatoException {
            if(message instanceof BulkUpdate) {
                update((BulkUpdate)message);
            } else if(message instanceof Commit) {
                commit((Commit)message);
            } else if(message instanceof Optimize) {
                optimize((Optimize)message);
            } else if(message instanceof Backup) {
                backup((Backup)message);
            } else if(message instanceof NullMessage) {
                processNullMessage();
            } else {
                // resolve message type
                doProcess(this, message);
            }
        }

        public void process(DocumentList message) throws BradatoException {
            // process each document
            for(IngestDocument doc : message) {

                final long startTime = System.nanoTime();

                final DocumentFeedback feedback = new DocumentFeedback(getComponentName(), feedbackTagger, doc);

                SystemState.instance().startDocumentEvent(message, getComponentName(), doc);
                try {
                    process(doc, feedback);

                    PlatformContext.get().getProcessingResult().merge(feedback.getProcessingResult());
                } finally {
                    SystemState.instance().stopDocumentEvent(message, getComponentName(), doc, System.nanoTime() - startTime);
                }
            }
        }

        /**
         * Group replay only happens once the group reports complete. Each add through process,
         * delete, update or processNullMessage calls this, so the message that completes the group
         * triggers the replay in the same call.
         */
        public void flushGroup() {
            if(group != null && group.isComplete()) {
                try {
                    // synchronize on the group so it is replayed only once
                    synchronized (group) {
                        // Checked inside the monitor so that two sessions that both see the group
                        // complete do not both replay it. The second one finds the group no longer
                        // open and skips it.
                        if(group.isOpen()) {

                            // hold the group lock so commits cannot run during the replay
                            groupLock.lock();
                            try {
                                // group.replay calls back into processGroupDocument and
                                // processGroupUpdate on this session. The tracked zones are then
                                // flushed when this session closes.
                                group.replay(this);
                            } finally {
                                groupLock.unlock();
                            }

                            // always remove the group from cache
                            groupedMessages.remove(group);
                        }
                    }
                } catch(org.apache.lucene.store.AlreadyClosedException e) {
                    // AlreadyClosedException is the one failure that is rethrown. Other exceptions
                    // are logged, so the caller's process or update returns normally even if the
                    // group transaction failed.
                    fatalError(e);
                    throw e;
                } catch(Exception e) {
                    log.error(IndexEngineError.LOG_PROCESS_ERROR, e, "Failed to execute transaction for group %s: %s", groupId.getGroupId(), e.getMessage());
                }
            }
        }

        @Override
        public void processGroupDocument(IngestDocument doc) {

            // An empty DocumentList is built only so the SystemState document events have a
            // message to attach to; grouped documents have no original list at this point.
            final DocumentList msg = new DocumentList(0);
            final long startTime = System.nanoTime();

            final DocumentFeedback feedback = new DocumentFeedback(getComponentName(), feedbackTagger, doc);
            SystemState.instance().startDocumentEvent(msg, getComponentName(), doc);
            try {
                // add and track zones
                trackZone(core.process(feedback, doc));
            } catch(org.apache.lucene.store.AlreadyClosedException e) {
                // Rethrown without calling fatalError here. flushGroup catches it above the replay
                // and reports it once.
                throw e; // still handled at flush
            } catch(Exception e) {
                // record the failure for this document only, the rest of the group is still inserted
                feedback.fail(e);
            } finally {
                SystemState.instance().stopDocumentEvent(msg, getComponentName(), doc, System.nanoTime() - startTime);
            }

            try {
                // make sure we set the client Id for this audit
                feedback.getProcessingResult().setClientId(clientId);
                AuditUtils.audit(null, feedback.getProcessingResult(), false, null);
            } catch(Exception e) {
                log.warn(IndexEngineError.AUDIT_ERROR, e, "Failed to write audit details for grouped document %s: %s", doc.getId(), e.getMessage());
            }
        }

        @Override
        public void processGroupUpdate(BulkUpdate update) {
            try {
                internalUpdate(update);
            } catch(org.apache.lucene.store.AlreadyClosedException e) {
                throw e;  // still handled at flush
            } catch(Exception e) {
                log.error(IndexEngineError.LOG_PROCESS_ERROR, e, "Failed to execute bulk update in message group %s: %s", groupId.getGroupId(), e.getMessage());
            }
        }

        public void processNullMessage() throws BradatoException {
            // check group
            if(groupId != null) {
                // this is grouped, queue it
                try {
                    // getGroup() can return null only when groupId is null, which the check above
                    // rules out. Errors while queuing are raised as ADD_FAILED, before any flush
                    // is tried.
                    getGroup().add(groupId);
                } catch(Exception e) {
                    throw new BradatoException(IndexEngineError.ADD_FAILED, e, "Failed to queue null message for group: %s", e.getMessage());
                }

                // attempt group flush
                flushGroup();
            }
        }

        /**
         * MUST BE CALLED BY OVERLOADS WHEN THEY CALL PROCESS ON A DOCLIST WITH 0 DOCS
         */
        public void processNullMessage(DocumentFeedback feedback) {
            // check group
            if(groupId != null) {
                // this is grouped, queue it
                try {
                    getGroup().add(groupId);
                } catch(Exception e) {
                    feedback.fail(e);
                    return;
                }

                // attempt group flush
                flushGroup();
            }
        }

        /**
         * Processes an update or inserts a new document into the index.
         *
         * @param doc the document to insert or update
         * @param feedback a feedback context tracking the position of the document
         */
        public void process(IngestDocument doc, DocumentFeedback feedback) {
            // check group
            if(groupId != null) {
                // this is grouped, queue it
                try {
                    getGroup().add(groupId, doc);
                } catch(Exception e) {
                    feedback.fail(e);
                    return;
                }

                // attempt group flush
                flushGroup();
            } else {
                try {
                    // add and track zones
                    trackZone(core.process(feedback, doc));
                } catch(org.apache.lucene.store.AlreadyClosedException e) {
                    // fatalError logs the error and publishes a system event once per distinct
                    // cause, starts an asynchronous shutdown, and then the exception is still
                    // rethrown to the caller.
                    fatalError(e);
                    throw e;
                } catch(Exception e) {
                    feedback.fail(e);
                }
            }
        }

        /**
         * Processes a delete request for a document.
         *
         * @param doc the document delete message
         * @param feedback a feedback context tracking the position of the document
         */
        public void delete(IngestDocument doc, DocumentFeedback feedback) {
            // check group
            if(groupId != null) {
                // this is grouped, queue it
                try {
                    getGroup().add(groupId, doc);
                } catch(Exception e) {
                    feedback.fail(e);
                    return;
                }

                // attempt group flush
                flushGroup();
            } else {
                try {
                    // process and track zones
                    trackZone(core.delete(doc));
                } catch(org.apache.lucene.store.AlreadyClosedException e) {
                    fatalError(e);
                    throw e;
                } catch(Exception e) {
                    feedback.fail(e);
                }
            }
        }

        /**
         * Processes a bulk update immediately on the session's index core.
         * @param update the bulk update directive
         * @throws BradatoIOException if an error occurs applying the bulk update
         */
        private void internalUpdate(BulkUpdate update) throws BradatoIOException {
            // Only PARTIAL and DELETE modes are supported. Any other mode fails with ADD_FAILED.
            // RuntimeExceptions are wrapped, but AlreadyClosedException passes through unchanged
            // so callers can treat it as fatal.
            switch(update.getDocumentMode()) {
            case PARTIAL:
                try {
                    trackZone(core.partialUpdate(update));
                } catch(org.apache.lucene.store.AlreadyClosedException e) {
                    throw e;
                } catch(RuntimeException e) {
                    throw new BradatoIOException(IndexEngineError.ADD_FAILED, e, "Bulk partial update failed: %s", e.getMessage());
                }
                break;
            case DELETE:
                try {
                    trackZone(core.bulkDelete(update));
                } catch(org.apache.lucene.store.AlreadyClosedException e) {
                    throw e;
                } catch(RuntimeException e) {
                    throw new BradatoIOException(IndexEngineError.DELETE_FAILED, e, "Bulk delete failed: %s", e.getMessage());
                }
                break;
            default:
                throw new BradatoIOException(IndexEngineError.ADD_FAILED, "Bulk update not supported for mode: %s", update.getDocumentMode());
            }
        }

        /**
         * Processes a bulk update.
         * @param update the bulk update directive
         * @throws BradatoException if an error occurs applying the bulk update
         */
        public void update(BulkUpdate update) throws BradatoException {
            // check group
            if(groupId != null) {
                // this is grouped, queue it
                try {
                    getGroup().add(groupId, update);
                } catch(Exception e) {
                    throw new BradatoException(IndexEngineError.ADD_FAILED, e, "Failed to queue bulk update for message group: %s", e.getMessage());
                }

                // attempt group flush
                flushGroup();
            } else {
                try {
                    internalUpdate(update);
                } catch(BradatoIOException e) {
                    throw e.getBradatoException();
                } catch(org.apache.lucene.store.AlreadyClosedException e) {
                    fatalError(e);
                    throw e;
                }
            }
        }

        /**
         * Deletes all documents from the index. Locks the commit lock, then clears the core.
         *
         * @throws BradatoException if the delete operation fails
         */
        public void deleteAll() throws BradatoException {
            // This takes the commit (write) lock, so it waits for any group replay or commit in
            // progress and blocks new ones. A session opened with acquireLock already holds the
            // read side of the same lock. If such a session calls this, it deadlocks, because a
            // ReentrantReadWriteLock cannot upgrade from read to write.
            commitLock.lock();
            try {
                core.clear();
            } catch(org.apache.lucene.store.AlreadyClosedException e) {
                // fatality
                fatalError(e);
                throw e;
            } catch(BradatoIOException e) {
                throw e.getBradatoException();
            } finally {
                commitLock.unlock();
            }
        }

        /**
         * Handles index backup requests.
         * @param message the backup directive
         * @throws BradatoException if the index or snapshot procedure fails
         *
         */
        public void backup(Backup message) throws BradatoException {

            // create snapshot
            indexStorage.createSnapshot(BradatoEngine.this, message);
            backups.incrementAndGet();
        }

        /**
         * Handles index commit requests.
         * @param message the commit directive
         * @throws BradatoException if the index or replication fails
         *
         */
        public void commit(Commit message) throws BradatoException {

            // log commit message and start timer
            logMessage(message, "starting COMMIT of %s", getComponentName());
            final long startTime = System.currentTimeMillis();

            // The flag only feeds the status report and is cleared in finally. Commits from
            // different sessions are not serialised by it; the commit lock in startCommit does
            // that.
            committing = true;
            try {

                // start commit (obtain generation if available)
                final SearcherContext searcher = startCommit(core, message);
                if(searcher != null) {

                    // replicate and preSearch post-commit
                    postCommit(core, searcher, EngineEvent.WARM, EngineEvent.COMMIT);

                    // update commit timers
                    final long commitTime = Math.max(1L, System.currentTimeMillis() - startTime);
                    lastCommitTime.set(commitTime);
                    totalCommitTime.addAndGet(commitTime);
                    commits.incrementAndGet();

                    // log completion
                    logMessage(message, "finished COMMIT of %s in %.2f secs", getComponentName(), commitTime / 1000f);
                } else {
                    logMessage(message, "ignored COMMIT of %s: index already up to date", getComponentName());
                }
            } catch(org.apache.lucene.store.AlreadyClosedException e) {
                // fatality
                fatalError(e);
                throw e;
            } catch(BradatoIOException e) {
                throw e.getBradatoException();
            } finally {
                committing = false;
            }
        }

        /**
         * Executes an optimize request in the calling thread, limited by the optimize
         * semaphore if one is configured.
         *
         * @param message the merge directive
         * @throws BradatoException if an error occurs during the optimize
         */
        public void optimize(Optimize message) throws BradatoException {
            // The field is read once so a concurrent setOptimizeSemaphore cannot make acquire and
            // release use different semaphores. With a null semaphore, optimizes run without a
            // limit.
            final Semaphore s = optimizeSemaphore;
            if(s != null) {
                try {
                    // acquire permit
                    s.acquire();
                    try {
                        runOptimize(message);
                    } finally {
                        // always release permit
                        s.release();
                    }
                } catch(InterruptedException e) {
                    // The interrupt status is not restored here. The caller only sees an
                    // OPTIMIZE_FAILED exception.
                    throw new BradatoException(IndexEngineError.OPTIMIZE_FAILED, "Interrupted while acquiring optimize lock");
                }
            } else {
                // run directly in calling thread
                runOptimize(message);
            }
        }

        private void runOptimize(Optimize message) throws BradatoException {

            log.info("starting OPTIMIZE of %s", getComponentName());
            final long startTime = System.currentTimeMillis();

            // start optimize, returns true with a new searcher to commit
            if(doOptimize(core, message)) {

                // update merge timers
                final long optimizeTime = Math.max(1L, System.currentTimeMillis() - startTime);
                lastOptimizeTime.set(optimizeTime);
                totalOptimizeTime.addAndGet(optimizeTime);
                optimizes.incrementAndGet();

                // logging
                log.info("finished OPTIMIZE of %s in %.2f secs", getComponentName(), optimizeTime / 1000f);
            } else {
                // log that optimize was ignored
                log.info("ignored OPTIMIZE of %s: index already up to date", getComponentName());
            }
        }

        /**
         * Flushes the logs of tracked zones and releases session locks.
         */
        @Override
        public void close() {
            // The nested finally blocks make sure both locks are released even if flushing a zone
            // log throws. The session lock is released before the master read lock.
            try {
                try {
                    if(zones != null) {
                        for(Zone zone : zones.values()) {
                            zone.flushLog();
                        }
                    }
                } finally {
                    if(sessionLock != null) {
                        sessionLock.unlock();
                        log.info("Released session lock for engine %s", getComponentName());
                    }
                }
            } finally {
                masterReadLock.unlock();
            }
        }

        private void logMessage(Commit message, String text, Object... args) {
            if(writerConfig.isLogCommits()) {
                log.info(text, args);
            } else {
                log.debug(text, args);
            }
        }
    }

    /**
     * Extensible handler for all unknown index messages.
     */
    protected void doProcess(IndexingSession session, IndexMessage message) throws BradatoException {
        log.debug("Received unhandled IndexMessage %s", message);
    }

    /**
     * Only the core commit itself runs under the commit lock. Replicating and warming the new
     * searcher in postCommit happen after the lock is released, so group replays can resume during
     * warming.
     */
    private SearcherContext startCommit(IndexCore core, Commit message) throws BradatoIOException {
        commitLock.lock();
        try {
            return core.commit(message);
        } finally {
            commitLock.unlock();
        }
    }

    private SearcherContext startOptimize(IndexCore core, Optimize message) throws BradatoIOException {
        commitLock.lock();
        try {
            return core.optimize(message);
        } finally {
            commitLock.unlock();
        }
    }

    protected boolean doOptimize(IndexCore core, Optimize message) throws BradatoException {

        // start optimize
        optimizing = true;
        try {

            final SearcherContext searcher = startOptimize(core, message);
            if(searcher == null) {
                return false;
            }

            // replicate and preSearch post-commit
            postCommit(core, searcher, EngineEvent.WARM, EngineEvent.COMMIT, EngineEvent.OPTIMIZE);
            return true;
        } catch(org.apache.lucene.store.AlreadyClosedException e) {
            // fatality
            fatalError(e);
            throw e;
        } catch(BradatoIOException e) {
            throw e.getBradatoException();
        } finally {
            optimizing = false;
        }
    }

    public void setShutdownListener(ShutdownListener value) {
        this.shutdownListener = value;
    }

    private void registerShutdownHook() {
        // Any earlier hook is removed first, so a restart does not leave two hooks registered.
        unregisterShutdownHook();
        shutdownHook = new ShutdownHook();
        try {
            try {
                // The hook is also registered with index storage even if registering with
                // ShutdownManager throws. Registration failures are only logged.
                ShutdownManager.addShutdownHook(shutdownHook);
            } finally {
                // ALWAYS register with storage
                if(indexStorage != null) {
                    indexStorage.addShutdownHook(shutdownHook);
                }
            }
        } catch(Throwable e) {
            log.warn(IndexEngineError.SHUTDOWN_HOOK_ERROR, e, "Failed to register shutdown hook: %s", e.getMessage());
        }
    }

    private void unregisterShutdownHook() {
        if(shutdownHook != null) {
            try {
                try {
                    ShutdownManager.removeShutdownHook(shutdownHook);
                } finally {
                    // always unregister with storage
                    if(indexStorage != null) {
                        indexStorage.removeShutdownHook(shutdownHook);
                    }
                }
            } catch(Throwable e) {
                log.warn(IndexEngineError.SHUTDOWN_HOOK_ERROR, e, "Failed to unregister shutdown hook: %s", e.getMessage());
            } finally {
                shutdownHook = null;
            }
        }
    }

    private class ShutdownHook implements Runnable {

        private boolean shutdown = false;

        @Override
        public synchronized void run() {
            if(!shutdown) {
                log.info("Running engine shutdown hook...");
                shutdownListener = null; // clear default shutdown listener
                stopComponentInternal();  // manual shutdown with no callback
                shutdown = true;
            }
        }

    }

    public interface ShutdownListener {

        /**
         * Signals that an engine has shutdown.
         * @param value the engine that is shutting down
         */
        public void handleShutdown(BradatoEngine value);
    }

}
