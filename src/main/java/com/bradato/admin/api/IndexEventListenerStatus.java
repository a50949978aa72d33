/*
 * Holds counts and times for one event listener of an engine, as a count and time pair per event
 * kind plus totals and failures. The bean stores whatever it is given and computes nothing, and
 * IndexEngineStatus keeps a list of these.
 */
package com.bradato.admin.api;

import java.io.Serializable;

/**
 * How an engine's event listener fared: how many events of each kind it was sent and how long they took.
 */
public class IndexEventListenerStatus implements Serializable {
    /**
     * Fixed at 1 so serialized instances still load after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String endpoint;
    /**
     * Each count has a matching time field, and dividing one by the other gives a mean: a
     * totalTime of 500 over a totalCount of 4 is 125 per event. A count of 0 means no data and
     * must not be divided by.
     */
    private long totalCount;
    private long totalTime;
    /**
     * Failures are tracked apart from the per-kind pairs, and nothing here records which kind a
     * failed event was or ties failCount to totalCount.
     */
    private long failCount;
    private long failTime;
    private long commitCount;
    private long commitTime;
    private long optimizeCount;
    private long optimizeTime;
    private long backupCount;
    private long backupTime;
    private long preSearchCount;
    private long preSearchTime;

    /** where the listener is */
    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public long getFailTime() {
        return failTime;
    }

    public void setFailTime(long failTime) {
        this.failTime = failTime;
    }

    public long getCommitCount() {
        return commitCount;
    }

    public void setCommitCount(long commitCount) {
        this.commitCount = commitCount;
    }

    public long getCommitTime() {
        return commitTime;
    }

    public void setCommitTime(long commitTime) {
        this.commitTime = commitTime;
    }

    public long getOptimizeCount() {
        return optimizeCount;
    }

    public void setOptimizeCount(long optimizeCount) {
        this.optimizeCount = optimizeCount;
    }

    public long getOptimizeTime() {
        return optimizeTime;
    }

    public void setOptimizeTime(long optimizeTime) {
        this.optimizeTime = optimizeTime;
    }

    public long getBackupCount() {
        return backupCount;
    }

    public void setBackupCount(long backupCount) {
        this.backupCount = backupCount;
    }

    public long getBackupTime() {
        return backupTime;
    }

    public void setBackupTime(long backupTime) {
        this.backupTime = backupTime;
    }

    public long getPreSearchCount() {
        return preSearchCount;
    }

    public void setPreSearchCount(long preSearchCount) {
        this.preSearchCount = preSearchCount;
    }

    public long getPreSearchTime() {
        return preSearchTime;
    }

    public void setPreSearchTime(long preSearchTime) {
        this.preSearchTime = preSearchTime;
    }


}
