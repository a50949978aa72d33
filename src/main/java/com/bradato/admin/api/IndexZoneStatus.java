/*
 * Holds the status figures of one index zone as a Java-serializable bean. Each field has a plain
 * getter and setter. Nothing is checked, derived or kept in step between fields, so an unset field
 * reads as null, false or 0.
 */
package com.bradato.admin.api;

import java.io.Serializable;

/**
 * The status of one zone of an index engine.
 */
public class IndexZoneStatus implements Serializable {
    /**
     * With the id fixed at 1, Java serialization treats streams written before and after a field
     * change as the same class. Fields added later come back as 0, false or null, and fields no
     * longer present in the class are dropped.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until setZoneName is called, since no constructor sets it.
     */
    private String zoneName;
    private boolean systemZone;
    /**
     * The four recovery figures below are stored apart from this flag. Setting recovering to false
     * does not clear them, so they keep whatever was last set.
     */
    private boolean recovering;
    private long recoveryOps;
    private long recoveryProgress;
    private long recoverySize;
    private long recoveryTime;
    /**
     * No rule ties activeDocuments to totalDocuments. Either can be set to any long, including a
     * value above the other.
     */
    private long activeDocuments;
    private long totalDocuments;
    private long indexSize;
    /**
     * Unlike the other counters, this one is an int, so it cannot hold a value above
     * Integer.MAX_VALUE.
     */
    private int segmentCount;
    /**
     * The five operation counters are never incremented here. Each one is replaced whole by its
     * setter.
     */
    private long updateCount;
    private long partialUpdateCount;
    private long deleteCount;
    private long deleteByQueryCount;
    private long deleteAllCount;

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    /** true for the zone holding system documents */
    public boolean isSystemZone() {
        return systemZone;
    }

    public void setSystemZone(boolean systemZone) {
        this.systemZone = systemZone;
    }

    public boolean isRecovering() {
        return recovering;
    }

    public void setRecovering(boolean recovering) {
        this.recovering = recovering;
    }

    public long getRecoveryOps() {
        return recoveryOps;
    }

    public void setRecoveryOps(long recoveryOps) {
        this.recoveryOps = recoveryOps;
    }

    public long getRecoveryProgress() {
        return recoveryProgress;
    }

    public void setRecoveryProgress(long recoveryProgress) {
        this.recoveryProgress = recoveryProgress;
    }

    public long getRecoverySize() {
        return recoverySize;
    }

    public void setRecoverySize(long recoverySize) {
        this.recoverySize = recoverySize;
    }

    public long getRecoveryTime() {
        return recoveryTime;
    }

    public void setRecoveryTime(long recoveryTime) {
        this.recoveryTime = recoveryTime;
    }

    public long getActiveDocuments() {
        return activeDocuments;
    }

    public void setActiveDocuments(long activeDocuments) {
        this.activeDocuments = activeDocuments;
    }

    public long getTotalDocuments() {
        return totalDocuments;
    }

    public void setTotalDocuments(long totalDocuments) {
        this.totalDocuments = totalDocuments;
    }

    public long getIndexSize() {
        return indexSize;
    }

    public void setIndexSize(long indexSize) {
        this.indexSize = indexSize;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public long getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(long updateCount) {
        this.updateCount = updateCount;
    }

    public long getPartialUpdateCount() {
        return partialUpdateCount;
    }

    public void setPartialUpdateCount(long partialUpdateCount) {
        this.partialUpdateCount = partialUpdateCount;
    }

    public long getDeleteCount() {
        return deleteCount;
    }

    public void setDeleteCount(long deleteCount) {
        this.deleteCount = deleteCount;
    }

    public long getDeleteByQueryCount() {
        return deleteByQueryCount;
    }

    public void setDeleteByQueryCount(long deleteByQueryCount) {
        this.deleteByQueryCount = deleteByQueryCount;
    }

    public long getDeleteAllCount() {
        return deleteAllCount;
    }

    public void setDeleteAllCount(long deleteAllCount) {
        this.deleteAllCount = deleteAllCount;
    }


}
