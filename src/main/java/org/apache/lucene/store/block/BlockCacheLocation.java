package org.apache.lucene.store.block;

/**
 * Where a cached block lives: a bank (one memory slab) and the block's slot in it. A location
 * is marked removed when its block is evicted, before the slot is reused.
 */
public final class BlockCacheLocation {
  public final int bankId;
  final int block;
  /**
   * Volatile so readers outside the cache's lock see an eviction marked under it.
   */
  private volatile boolean removed = false;

  BlockCacheLocation(final int bankId, final int block) {
    this.bankId = bankId;
    this.block = block;
  }

  boolean isRemoved() {
    return removed;
  }

  void remove() {
    removed = true;
  }
}
