/*
 * Exercises BlockCache through keys handed out by BlockDirectoryCache: mapping positions to
 * blocks, storing and fetching a block, least-recently-used eviction, and invalidation when a file
 * is deleted. Each test starts from newCache, a four-slot cache, so storing a fifth block forces
 * an eviction. Reads go through the read helper, which returns null whenever the cache refuses a
 * location, so one assertion covers both misses and stale locations.
 */
package org.apache.lucene.store.block;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.admin.api.IndexEngineStatus;

import java.util.Arrays;

import org.junit.Test;

public class BlockCacheTest {
  /**
   * Block size in bytes; the cache sizes and the position arithmetic below are multiples of it.
   */
  private static final int BLOCK = 16;

  /** Four blocks in two banks of two. */
  private static BlockCache newCache() {
    return new BlockCache(false, 4 * BLOCK, 2 * BLOCK, BLOCK, 2 * BLOCK);
  }

  private static byte[] block(int value) {
    // Fills every byte with one value, so any slice read back shows which block it came from.
    byte[] data = new byte[BLOCK];
    Arrays.fill(data, (byte) value);
    return data;
  }

  private static byte[] read(BlockCache cache, BlockCacheLocation location) {
    byte[] out = new byte[4];
    // Looks up the bank only for a real location; a null location goes in with a null bank, the
    // read reports false, and the helper gives null.
    return cache.read(location, location != null ? cache.getBank(location) : null, 2, out, 0, 4) ? out : null;
  }

  @Test
  public void positionsMapToBlocks() {
    BlockCache cache = newCache();
    // Position 40 with 16-byte blocks: 40 / 16 = 2 remainder 8, and block 2 begins at 2 × 16 = 32.
    assertEquals(2, cache.getBlockId(40));
    assertEquals(8, cache.getBlockOffset(40));
    assertEquals(32, cache.getBlockPosition(2));
  }

  @Test
  public void storedBlocksAreReadBackUnderACopyOfTheKey() {
    BlockCache cache = newCache();
    BlockCacheKey key = new BlockDirectoryCache(cache).openFile("_0.cfs", 100L);
    key.setBlockId(3);
    assertNull(cache.fetch(key));
    // The last argument is recorded as read time; the status check below expects it back as 5.
    BlockCacheLocation stored = cache.store(key, block(7), 0, BLOCK, 5L);
    // The reader moves its key on; the cache kept its own copy.
    key.setBlockId(4);
    assertNull(cache.fetch(key));
    key.setBlockId(3);
    BlockCacheLocation location = cache.fetch(key);
    // Identity check: the fetch returns the very location object that store produced.
    assertTrue(location == stored);
    assertArrayEquals(new byte[] { 7, 7, 7, 7 }, read(cache, location));
    assertNull(read(cache, null));

    IndexEngineStatus status = new IndexEngineStatus();
    cache.addStatus(status);
    // One stored 16-byte block counts as 16 bytes written and 16 bytes of cache size.
    assertEquals(BLOCK, status.getDiskCacheWrites());
    assertEquals(5L, status.getDiskCacheReadTime());
    assertEquals(BLOCK, status.getDiskCacheSize());
  }

  @Test
  public void leastRecentlyUsedBlockIsEvicted() {
    BlockCache cache = newCache();
    BlockCacheKey key = new BlockDirectoryCache(cache).openFile("f", 1L);
    BlockCacheLocation[] locations = new BlockCacheLocation[4];
    // Fills all four slots with blocks 0 to 3, each block filled with its own id.
    for (int i = 0; i < 4; i++) {
      key.setBlockId(i);
      locations[i] = cache.store(key, block(i), 0, BLOCK, 0L);
    }
    // Using block 0 leaves block 1 the least recently used.
    key.setBlockId(0);
    assertNotNull(cache.fetch(key));
    key.setBlockId(4);
    // No slot is free, so this store reuses the least recently used one, which holds block 1.
    BlockCacheLocation fifth = cache.store(key, block(4), 0, BLOCK, 0L);

    key.setBlockId(1);
    assertNull(cache.fetch(key));
    // A reader still holding the evicted location must not trust the reused slot.
    assertNull(read(cache, locations[1]));
    assertArrayEquals(new byte[] { 4, 4, 4, 4 }, read(cache, fifth));
    // Block 0 survives because the fetch above refreshed it, and block(0) holds zeros.
    assertArrayEquals(new byte[] { 0, 0, 0, 0 }, read(cache, locations[0]));
  }

  @Test
  public void deletedFileIsNotServedToItsSuccessor() {
    BlockCache cache = newCache();
    BlockDirectoryCache dir = new BlockDirectoryCache(cache);
    BlockCacheKey key = dir.openFile("segments_1", 1L);
    key.setBlockId(0);
    cache.store(key, block(1), 0, BLOCK, 0L);
    // Opening the same name again before deletion maps to the same cached entries.
    BlockCacheKey reopened = dir.openFile("segments_1", 1L);
    reopened.setBlockId(0);
    assertNotNull(cache.fetch(reopened));

    dir.deleteFile("segments_1");
    BlockCacheKey successor = dir.openFile("segments_1", 1L);
    successor.setBlockId(0);
    // After deleteFile, a new file under the same name and length starts with no cached blocks.
    assertNull(cache.fetch(successor));
    // Another directory sharing the cache never sees the file either.
    BlockCacheKey other = new BlockDirectoryCache(cache).openFile("segments_1", 1L);
    other.setBlockId(0);
    assertNull(cache.fetch(other));
    assertFalse(cache.getBlockBuffer().length < BLOCK);
  }
}
