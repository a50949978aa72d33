package com.bradato.lucene.store;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexFileStatus;
import com.bradato.admin.api.IndexSnapshotStatus;
import com.bradato.lucene.index.IndexRole;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineEvent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.ingest.Backup;
import com.bradato.util.BradatoLogger;

import org.apache.lucene.store.Directory;

/**
 * Management of the index storage. This handles all of the logic for storing write transaction logs, and opening
 * Lucene {@link Directory} instances for indexing.
 */
public abstract class IndexStorage {
    protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

    /**
     * @param indexName
     *            the index name
     * @return extra status information about the index files.
     */
    public IndexFileStatus[] listFiles(final String indexName) {
        // By default no per-file status is reported; file-backed storage overrides this.
        return IndexFileStatus.EMPTY_ARRAY;
    }

    /**
     * Add the given shutdown hook to the JVM
     */
    public void addShutdownHook(final Runnable hook) {}

    /**
     * Remove the given shutdown hook from the JVM
     */
    public void removeShutdownHook(final Runnable hook) {}

    /**
     * Create a snapshot of all partitions. By default this only notifies the engine of the backup.
     *
     * @param engine
     *            the engine to snapshot
     * @param message
     *            the backup request
     * @throws BradatoException
     *             if an error occurs creating the snapshot
     */
    public void createSnapshot(final BradatoEngine engine, final Backup message) throws BradatoException {
        // The base implementation copies no data; it only signals the backup event.
        engine.notify(EngineEvent.BACKUP);
    }

    /**
     * Delete a snapshot
     *
     * @param indexName
     *            the index name
     * @param snapshotName
     *            the snapshot name
     */
    public void deleteSnapshot(final String indexName, final String snapshotName) throws BradatoException {}

    /**
     * Get all snapshots for the given index
     */
    public IndexSnapshotStatus[] getSnapshots(final String indexName) throws BradatoException {
        return IndexSnapshotStatus.EMPTY_ARRAY;
    }

    /** Add status information to the engine. */
    public abstract void addStatus(IndexEngineStatus engine);

    /**
     * Returns storage for the replica's transaction logs, optionally under extra sub-path
     * segments.
     */
    public abstract TransactionStorage openTransactionStorage(EngineDef replica, String ...path);

    /**
     * Open a Lucene {@link Directory} for the given engine in the given zone and role.
     */
    public abstract Directory openIndexDirectory(EngineDef replica, String zone, IndexRole role) throws BradatoIOException;

    /**
     * Upgrades the index directory structure if necessary.
     */
    public void upgrade(final EngineDef replica) {}
}
