/*
 * Tracks one engine of one index by holding its latest IndexEngineStatus and polling the engine
 * for a fresh one over a non-blocking request. A caller first calls connect, which records the
 * indexing and searching flags, partition name and URI on the current status and opens the
 * request. The caller then passes selector keys to handleEvents until it returns true, meaning a
 * status arrived or the attempt failed. A failure writes its message into the current status and
 * closes the request. Each new status goes through init, which stamps the combined name and
 * carries over the indexing, searching and partition-name values from the previous one.
 */
package com.bradato.platform.engine.admin;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineTransport;
import com.bradato.platform.engine.IndexStatusRequest;
import com.bradato.platform.engine.ObjectRequest;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * Implements an API which allows two way communication to an engine using NIO.
 */
public class IndexEngineApi implements Comparable<IndexEngineApi>
{
    public final static IndexEngineApi[] EMPTY_ARRAY = new IndexEngineApi[0];

    private final String                  name;
    private final String                  engineName;
    private final String                  indexName;
    private volatile IndexEngineStatus    lastStatus;

    private final ObjectRequest           request;
    private final int                partId;
    private final EngineDef                  engineInfo;

    private volatile long ctime;

    /**
     * Constructs an IndexEngineApi for the given index and engine.
     *
     * @param indexName Index name
     * @param engineInfo Engine information
     */
    public IndexEngineApi(
        final EngineClient client,
        final String   indexName,
        final EngineDef engineInfo,
        long ctime
    )
    {
        this.request    = new ObjectRequest(client);
        this.indexName  = indexName;
        this.engineName = engineInfo.getName();
        // Combined name of index and engine, e.g. index "main" and engine "e1" give "main.e1";
        // init sets it on every status.
        this.name      = indexName + "." + engineName;
        this.partId   = engineInfo.getPartition();
        this.engineInfo = engineInfo;
        this.ctime = ctime;

        // lastStatus is still null here, so init only sets the name and carries nothing over.
        this.lastStatus = init(new IndexEngineStatus());
    }

    public void setCtime(long value)
    {
        ctime = value;
    }

    /**
     * Compares by partition ID and name
     *
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(
        final IndexEngineApi other
    ) {
        // Orders by partition first, then by engine name; e.g. partition 1 "b" sorts before
        // partition 2 "a", and within partition 1 "a" sorts before "b".
        if (partId == other.partId) {
            return engineName.compareTo(other.engineName);
        }
        else {
            return Integer.compare(partId, other.partId);
        }
    }

    /**
     * Returns the name of the index and engine
     *
     * @return Index and engine name
     */
    public String getName() { return name; }

    /**
     * Determines whether the engine is configured as a writer
     *
     * @return true if this engine is a writer
     */
    public boolean isWriter() {
        return engineInfo.getMode().indexer;
    }

    /**
     * Returns the partition ID of this engine
     *
     * @return Partition ID
     */
    public int getPartitionId() { return partId; }

    /**
     * Gets the name of this engine
     */
    public String getEngineName()
    {
        return engineName;
    }

    public IndexEngineStatus getStatus() {
        // Uptime is derived on each read as now minus ctime. It is clamped at zero, so a ctime in
        // the future reports 0 rather than a negative value.
        lastStatus.setUptime(Math.max(0L, System.currentTimeMillis() - ctime));
        return lastStatus;
    }

    public EngineTransport connect(
        boolean indexing,
        boolean searching
    ) {
        // Set on the current status before connecting so that init copies the flags and partition
        // name onto the response status that replaces it.
        lastStatus.setIndexing(indexing);
        lastStatus.setSearching(searching);
        lastStatus.setPartitionName(engineInfo.getPartitionName());
        lastStatus.setUri(engineInfo.getEngineUri().toString());

        try {
            return request.connect(engineInfo.getEngineUri(), new IndexStatusRequest());
        }
        catch (IOException e) {
            // The error is recorded on the status and null is returned, so callers must handle a
            // null transport.
            internalFail("Connection Error: " + e.getMessage());
            return null;
        }
    }

    public boolean handleEvents(
        final SelectionKey key
    ) throws IOException {
        try {
            Object response = request.handleEvents(key);
            // A null response means nothing complete has arrived yet, so the caller keeps waiting
            // on this engine.
            if (response == null) {
                return false;
            }
            else if (response instanceof IndexEngineStatus) {
                lastStatus = init((IndexEngineStatus)response);
                return true;
            }
            else {
                // Returning true ends this engine's round even on failure; an unexpected type or
                // an exception becomes the status error message.
                internalFail("Invalid Response: " + response.getClass().getName());
                return true;
            }
        }
        catch (Exception e) {
            internalFail(e.getMessage());
            return true;
        }
    }

    public void fail(final String message) {
        // Does nothing once the request is closed, so the status keeps whatever outcome it already
        // has.
        if (request.isOpen()) {
            internalFail(message);
        }
    }

    private void internalFail(
        final String message
    ) {
        lastStatus.setErrorMessage(message);
        request.close();
    }

    private IndexEngineStatus init(
        final IndexEngineStatus status
    ) {
        status.setName(name);
        if (lastStatus != null) {
            status.setIndexing(lastStatus.isIndexing());
            status.setSearching(lastStatus.isSearching());
            status.setPartitionName(lastStatus.getPartitionName());
        }

        return status;
    }
}
