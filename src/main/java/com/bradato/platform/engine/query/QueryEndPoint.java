package com.bradato.platform.engine.query;

import com.bradato.platform.engine.EngineDef;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Collection of replicas for a search partition.
 */
public final class QueryEndPoint {
    private static final EngineDef[] EMPTY_REPLICAS = new EngineDef[0];

    /**
     * Broadcast ID.
     */
    public static final int BROADCAST_ID = -1;

    private final int partId;
    private final Map<String,EngineDef> replicaMap = new HashMap<>();
    /**
     * Volatile copy-on-write array, so readers see a complete sorted snapshot without taking the
     * lock. Writers replace it only while holding this monitor.
     */
    private volatile EngineDef[] replicas = EMPTY_REPLICAS;

    /**
     * Constructor.
     * @param partId
     *   Partition ID
     */
    public QueryEndPoint(int partId) {
        this.partId = partId;
    }

    /**
     * Gets the array of query replicas.
     * @return
     *   An array of query replicas
     */
    public EngineDef[] getReplicas() {
        return this.replicas; // safe to read without a lock
    }

    /**
     * Gets the partition ID.
     * @return
     *   The partition ID
     */
    public int getPartitionId() {
        return this.partId;
    }

    /** 
     * Adds a replica.
     * @param replica
     *   The replica to add
     */
    public synchronized void add(EngineDef replica) {
        // Keyed by name, so adding a replica with an existing name replaces it instead of adding a
        // duplicate.
        replicaMap.put(replica.getName(), replica);
        replicas = compile(replicaMap.values());
        // This wakes threads blocked in waitForSearch on this end point; those waits must
        // synchronize on this same object.
        this.notifyAll();    // notify waiters state has changed
    }

    /**
     * Removes a replica.
     * @param replicaName
     *   The name of the replica to remove
     */
    public synchronized void remove(String replicaName) {
        EngineDef replica = replicaMap.remove(replicaName);
        // Removing an unknown name changes nothing and wakes no one.
        if (replica != null) {
            replicas = compile(replicaMap.values());
            this.notifyAll();    // notify waiters state has changed
        }
    }

    private static EngineDef[] compile(Collection<EngineDef> engines) {
        final EngineDef[] array = engines.toArray(EMPTY_REPLICAS);
        // Sorting gives every reader the same replica order for a given set, no matter how the
        // hash map iterates.
        Arrays.sort(array, CMP);
        return array;
    }

    @Override
    public String toString() {
        // A negative ID, such as BROADCAST_ID, is shown as the broadcast end point.
        return (partId < 0) ? "broadcast" : "part" + partId;
    }

    /*
     * Orders replicas by name, then by partition.
     */
    private static final EngineComparator CMP = new EngineComparator();
    private static final class EngineComparator implements Comparator<EngineDef> {
        @Override
        public int compare(EngineDef a, EngineDef b) {
            // sort by name
            final int cmp = a.getName().compareTo(b.getName());
            if (cmp == 0) {
                // if the names tie, then sort by partition
                return Integer.compare(a.getPartition(), b.getPartition());
            } else {
                return cmp;
            }
        }
    }
}
