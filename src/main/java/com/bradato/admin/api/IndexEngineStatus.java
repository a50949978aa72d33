/*
 * Carries the figures one engine reports about a partition of an index, as a bean of plain getters
 * and setters with no checks, so every value is stored exactly as set. IndexPartitionStatus holds
 * one of these as its writer and any number as searchers. IndexStatus folds them into index-wide
 * answers: it takes the largest document count and size per partition, and it sums commit and
 * optimize figures over writers only and query errors over every engine. A fresh instance has null
 * strings, false flags and zero counts, which is what a partition with no writer gets by default.
 * It is Serializable and marked for JAXB, so it can be sent as Java serialized data or written as
 * XML.
 */
package com.bradato.admin.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The status of one engine (a writer or a searcher of a partition of an index).
 */
@XmlRootElement
public class IndexEngineStatus implements Serializable {
    /**
     * Java serialization compares this ID when reading, and keeping it at 1 lets a stream with
     * added or removed fields still load, the missing ones taking their defaults.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String uri;
    private String nodeName;
    private String nodeVersion;
    private String partitionName;
    private String partitionVersion;
    private String masterVersion;
    private String lockUri;
    private String errorMessage;
    private String profilerHost;
    private long uptime;
    /**
     * The five state flags are independent booleans and nothing here keeps them consistent, so an
     * engine may report both indexing and searching. IndexStatus.isIndexing needs every
     * partition's writer to have indexing set, while isSearching accepts any engine of a
     * partition, the writer included.
     */
    private boolean indexing;
    private boolean searching;
    private boolean committing;
    private boolean optimizing;
    private boolean recovering;
    /**
     * The recovery figures are stored as given and this class does not tie them to the recovering
     * flag, so a reader wanting them only during recovery has to test isRecovering first.
     */
    private long recoveryOps;
    private long recoveryProgress;
    private long recoverySize;
    private long recoveryTime;
    /**
     * activeDocuments is the figure IndexStatus aggregates: per partition it keeps the largest
     * value among the writer and the searchers and adds those maxima, so a writer at 100 and a
     * searcher at 98 count as 100, not 198.
     */
    private long activeDocuments;
    private long totalDocuments;
    private long systemDocuments;
    /**
     * IndexStatus.getIndexSize treats this like activeDocuments, taking the largest value per
     * partition and then summing, so a writer of 5000 bytes and a searcher of 4800 add 5000.
     */
    private long indexSize;
    /**
     * Counted as int, unlike most counters here. A deprecatedSegments value above 0 on any engine
     * makes IndexStatus.needsUpgrade return true.
     */
    private int segmentCount;
    private int deprecatedSegments;
    /**
     * The update and delete counters are reported per engine only, and IndexStatus sums none of
     * them.
     */
    private long updateCount;
    private long partialUpdateCount;
    private long deleteCount;
    private int deleteByQueryCount;
    /**
     * commitCount and optimizeCount are ints, but IndexStatus sums them over the writers into a
     * long, so the index-wide total does not wrap even when each int is near its limit.
     */
    private int commitCount;
    private long lastCommitTime;
    /**
     * IndexStatus sums totalCommitTime and totalOptimizeTime over the writers only, so time a
     * searcher reports here never reaches the index totals.
     */
    private long totalCommitTime;
    private int optimizeCount;
    private long lastOptimizeTime;
    private long totalOptimizeTime;
    /**
     * The active merge group describes merges under way, and only activeMergeCount drives
     * isMerging, so the docs, segments and size values are not checked against it. The total group
     * below is a separate running tally.
     */
    private long activeMergeCount;
    private long activeMergeDocs;
    private long activeMergeSegments;
    private long activeMergeSize;
    private long totalMergeCount;
    private long totalMergeDocs;
    private long totalMergeSegments;
    private long totalMergeSize;
    /**
     * IndexStatus sums queryErrors over every engine of every partition, the writer included,
     * while queryCount and the time figures are only reported per engine.
     */
    private long queryCount;
    private long queryErrors;
    private long totalQueryTime;
    private long streamCount;
    private long totalStreamTime;
    /**
     * The disk cache fields are plain values with no link to the search, filter and document
     * caches below. Each of those has its own SearchCacheStatus and stays null until set.
     */
    private String diskCacheType;
    private long diskCacheSize;
    private long diskCacheReadTime;
    private long diskCacheWrites;
    private SearchCacheStatus searchCacheStatus;
    private SearchCacheStatus filterCacheStatus;
    private SearchCacheStatus documentCacheStatus;
    /**
     * Both lists start empty, so a fresh status can be added to without a null check, though a
     * setter can still replace either one with null.
     */
    private List<IndexZoneStatus> zones = new ArrayList<IndexZoneStatus>();
    private List<IndexEventListenerStatus> eventListeners = new ArrayList<IndexEventListenerStatus>();

    /** the engine name */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the address of the engine's status page */
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeVersion() {
        return nodeVersion;
    }

    public void setNodeVersion(String nodeVersion) {
        this.nodeVersion = nodeVersion;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public String getPartitionVersion() {
        return partitionVersion;
    }

    public void setPartitionVersion(String partitionVersion) {
        this.partitionVersion = partitionVersion;
    }

    public String getMasterVersion() {
        return masterVersion;
    }

    public void setMasterVersion(String masterVersion) {
        this.masterVersion = masterVersion;
    }

    /** the engine holding the partition lock, or null */
    public String getLockUri() {
        return lockUri;
    }

    public void setLockUri(String lockUri) {
        this.lockUri = lockUri;
    }

    /** why the engine failed, or null */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getProfilerHost() {
        return profilerHost;
    }

    public void setProfilerHost(String profilerHost) {
        this.profilerHost = profilerHost;
    }

    /** milliseconds since the engine (or the lock) started */
    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    /** true if the engine writes the partition */
    public boolean isIndexing() {
        return indexing;
    }

    public void setIndexing(boolean indexing) {
        this.indexing = indexing;
    }

    /** true if the engine answers queries */
    public boolean isSearching() {
        return searching;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    public boolean isCommitting() {
        return committing;
    }

    public void setCommitting(boolean committing) {
        this.committing = committing;
    }

    public boolean isOptimizing() {
        return optimizing;
    }

    public void setOptimizing(boolean optimizing) {
        this.optimizing = optimizing;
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

    public long getSystemDocuments() {
        return systemDocuments;
    }

    public void setSystemDocuments(long systemDocuments) {
        this.systemDocuments = systemDocuments;
    }

    /** the size of the index, in bytes */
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

    /** segments written in an older format */
    public int getDeprecatedSegments() {
        return deprecatedSegments;
    }

    public void setDeprecatedSegments(int deprecatedSegments) {
        this.deprecatedSegments = deprecatedSegments;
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

    public int getDeleteByQueryCount() {
        return deleteByQueryCount;
    }

    public void setDeleteByQueryCount(int deleteByQueryCount) {
        this.deleteByQueryCount = deleteByQueryCount;
    }

    public int getCommitCount() {
        return commitCount;
    }

    public void setCommitCount(int commitCount) {
        this.commitCount = commitCount;
    }

    public long getLastCommitTime() {
        return lastCommitTime;
    }

    public void setLastCommitTime(long lastCommitTime) {
        this.lastCommitTime = lastCommitTime;
    }

    public long getTotalCommitTime() {
        return totalCommitTime;
    }

    public void setTotalCommitTime(long totalCommitTime) {
        this.totalCommitTime = totalCommitTime;
    }

    public int getOptimizeCount() {
        return optimizeCount;
    }

    public void setOptimizeCount(int optimizeCount) {
        this.optimizeCount = optimizeCount;
    }

    public long getLastOptimizeTime() {
        return lastOptimizeTime;
    }

    public void setLastOptimizeTime(long lastOptimizeTime) {
        this.lastOptimizeTime = lastOptimizeTime;
    }

    public long getTotalOptimizeTime() {
        return totalOptimizeTime;
    }

    public void setTotalOptimizeTime(long totalOptimizeTime) {
        this.totalOptimizeTime = totalOptimizeTime;
    }

    public long getActiveMergeCount() {
        return activeMergeCount;
    }

    public void setActiveMergeCount(long activeMergeCount) {
        this.activeMergeCount = activeMergeCount;
    }

    public long getActiveMergeDocs() {
        return activeMergeDocs;
    }

    public void setActiveMergeDocs(long activeMergeDocs) {
        this.activeMergeDocs = activeMergeDocs;
    }

    public long getActiveMergeSegments() {
        return activeMergeSegments;
    }

    public void setActiveMergeSegments(long activeMergeSegments) {
        this.activeMergeSegments = activeMergeSegments;
    }

    public long getActiveMergeSize() {
        return activeMergeSize;
    }

    public void setActiveMergeSize(long activeMergeSize) {
        this.activeMergeSize = activeMergeSize;
    }

    public long getTotalMergeCount() {
        return totalMergeCount;
    }

    public void setTotalMergeCount(long totalMergeCount) {
        this.totalMergeCount = totalMergeCount;
    }

    public long getTotalMergeDocs() {
        return totalMergeDocs;
    }

    public void setTotalMergeDocs(long totalMergeDocs) {
        this.totalMergeDocs = totalMergeDocs;
    }

    public long getTotalMergeSegments() {
        return totalMergeSegments;
    }

    public void setTotalMergeSegments(long totalMergeSegments) {
        this.totalMergeSegments = totalMergeSegments;
    }

    public long getTotalMergeSize() {
        return totalMergeSize;
    }

    public void setTotalMergeSize(long totalMergeSize) {
        this.totalMergeSize = totalMergeSize;
    }

    public long getQueryCount() {
        return queryCount;
    }

    public void setQueryCount(long queryCount) {
        this.queryCount = queryCount;
    }

    public long getQueryErrors() {
        return queryErrors;
    }

    public void setQueryErrors(long queryErrors) {
        this.queryErrors = queryErrors;
    }

    public long getTotalQueryTime() {
        return totalQueryTime;
    }

    public void setTotalQueryTime(long totalQueryTime) {
        this.totalQueryTime = totalQueryTime;
    }

    public long getStreamCount() {
        return streamCount;
    }

    public void setStreamCount(long streamCount) {
        this.streamCount = streamCount;
    }

    public long getTotalStreamTime() {
        return totalStreamTime;
    }

    public void setTotalStreamTime(long totalStreamTime) {
        this.totalStreamTime = totalStreamTime;
    }

    public String getDiskCacheType() {
        return diskCacheType;
    }

    public void setDiskCacheType(String diskCacheType) {
        this.diskCacheType = diskCacheType;
    }

    public long getDiskCacheSize() {
        return diskCacheSize;
    }

    public void setDiskCacheSize(long diskCacheSize) {
        this.diskCacheSize = diskCacheSize;
    }

    public long getDiskCacheReadTime() {
        return diskCacheReadTime;
    }

    public void setDiskCacheReadTime(long diskCacheReadTime) {
        this.diskCacheReadTime = diskCacheReadTime;
    }

    public long getDiskCacheWrites() {
        return diskCacheWrites;
    }

    public void setDiskCacheWrites(long diskCacheWrites) {
        this.diskCacheWrites = diskCacheWrites;
    }

    public SearchCacheStatus getSearchCacheStatus() {
        return searchCacheStatus;
    }

    public void setSearchCacheStatus(SearchCacheStatus searchCacheStatus) {
        this.searchCacheStatus = searchCacheStatus;
    }

    public SearchCacheStatus getFilterCacheStatus() {
        return filterCacheStatus;
    }

    public void setFilterCacheStatus(SearchCacheStatus filterCacheStatus) {
        this.filterCacheStatus = filterCacheStatus;
    }

    public SearchCacheStatus getDocumentCacheStatus() {
        return documentCacheStatus;
    }

    public void setDocumentCacheStatus(SearchCacheStatus documentCacheStatus) {
        this.documentCacheStatus = documentCacheStatus;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes zones changes this status.
     */
    public List<IndexZoneStatus> getZones() {
        return zones;
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes to that list show through this
     * status.
     */
    public void setZones(List<IndexZoneStatus> zones) {
        this.zones = zones;
    }

    public List<IndexEventListenerStatus> getEventListeners() {
        return eventListeners;
    }

    /**
     * Same sharing as the zones list: the given list is kept and the getter returns it as is.
     */
    public void setEventListeners(List<IndexEventListenerStatus> eventListeners) {
        this.eventListeners = eventListeners;
    }

    /** @return true while segments are being merged */
    public boolean isMerging() {
        // Derived, not stored: it has no field, so Java serialization carries only
        // activeMergeCount. A count of 0 gives false and 2 gives true, and a negative value, which
        // the setter allows, also gives false.
        return activeMergeCount > 0;
    }

}
