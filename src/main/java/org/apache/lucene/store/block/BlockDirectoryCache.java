package org.apache.lucene.store.block;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * One directory's view of a shared {@link BlockCache}: gives each file name a cache-wide id, so
 * that directories sharing the cache never share blocks.
 */
public final class BlockDirectoryCache {
  private final BlockCache cache;
  private final ConcurrentMap<String, Long> files = new ConcurrentHashMap<String, Long>();

  public BlockDirectoryCache(final BlockCache cache) {
    this.cache = cache;
  }

  public BlockCache getCache() {
    return cache;
  }

  /**
   * Returns a key for the file, positioned on no block. The modification time is part of the
   * key, so blocks of an older file of the same name are not found.
   */
  public BlockCacheKey openFile(final String name, final long modified) {
    Long id = files.get(name);
    if (id == null) {
      final Long newId = cache.newFileId();
      // putIfAbsent settles a race between two openers: both get the winner's id and the other new
      // id is never used.
      id = files.putIfAbsent(name, newId);
      if (id == null) {
        id = newId;
      }
    }
    // Block id -1 is no block, so the key is moved with setBlockId before it is fetched.
    return new BlockCacheKey(id, modified, -1L);
  }

  /**
   * Forgets the file, so a later file of the same name gets a new id and none of these blocks;
   * they stay in the cache until evicted.
   */
  public void deleteFile(final String name) {
    files.remove(name);
  }
}
