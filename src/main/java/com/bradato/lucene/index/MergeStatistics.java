/*
 * Tracks merges with atomic counters: startMerge raises the active figures, finishMerge lowers
 * them and adds the same amounts to the totals, and getStatus copies all eight into an
 * IndexEngineStatus.
 */
package com.bradato.lucene.index;

import com.bradato.admin.api.IndexEngineStatus;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Class for tracking and reporting merge operation counts and sizes.
 */
public final class MergeStatistics {
  /**
   * Active values are net sums, so they return to zero only if finishMerge gets the same size,
   * segments and docs as startMerge.
   */
  private final AtomicLong activeMergeCount=new AtomicLong(0L);
  private final AtomicLong activeMergeSize=new AtomicLong(0L);
  private final AtomicLong activeMergeSegments=new AtomicLong(0L);
  private final AtomicLong activeMergeDocs=new AtomicLong(0L);
  
  /**
   * Totals count only finished merges.
   */
  private final AtomicLong totalMergeCount=new AtomicLong(0L);
  private final AtomicLong totalMergeSize=new AtomicLong(0L);
  private final AtomicLong totalMergeSegments=new AtomicLong(0L);
  private final AtomicLong totalMergeDocs=new AtomicLong(0L);
  
  /**
   * Counters are read one by one without a lock, so a concurrent merge can leave the snapshot
   * mixed.
   */
  public void getStatus(final IndexEngineStatus status) {
    status.setActiveMergeCount(this.activeMergeCount.get());
    status.setActiveMergeSize(this.activeMergeSize.get());
    status.setActiveMergeSegments(this.activeMergeSegments.get());
    status.setActiveMergeDocs(this.activeMergeDocs.get());
    status.setTotalMergeCount(this.totalMergeCount.get());
    status.setTotalMergeSize(this.totalMergeSize.get());
    status.setTotalMergeSegments(this.totalMergeSegments.get());
    status.setTotalMergeDocs(this.totalMergeDocs.get());
  }
  
  /**
   * Example: 3 segments, 1000 docs, 5000 bytes adds 1, 5000, 3 and 1000 to the active counters.
   */
  public void startMerge(final long size, final int segments, final int numDocs) {
    this.activeMergeCount.incrementAndGet();
    this.activeMergeSize.addAndGet(size);
    this.activeMergeSegments.addAndGet(segments);
    this.activeMergeDocs.addAndGet(numDocs);
  }
  
  public void finishMerge(final long size, final int segments, final int numDocs) {
    this.activeMergeCount.decrementAndGet();
    this.activeMergeSize.addAndGet(-size);
    this.activeMergeSegments.addAndGet(-segments);
    this.activeMergeDocs.addAndGet(-numDocs);
    
    this.totalMergeCount.incrementAndGet();
    this.totalMergeSize.addAndGet(size);
    this.totalMergeSegments.addAndGet(segments);
    this.totalMergeDocs.addAndGet(numDocs);
  }

}
