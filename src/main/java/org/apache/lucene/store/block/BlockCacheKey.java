package org.apache.lucene.store.block;

/**
 * Identifies one block of one version of a file. A reader keeps one key and moves it from block
 * to block; the cache keeps copies.
 */
public final class BlockCacheKey implements Cloneable {
  private final long file;
  private final long modified;
  /**
   * The block id is mutable; the cache keeps clones, so a reader's key can move without corrupting
   * the map.
   */
  private long blockId;

  public BlockCacheKey(final long file, final long modified, final long blockId) {
    this.file = file;
    this.modified = modified;
    this.blockId = blockId;
  }

  public long getBlockId() {
    return blockId;
  }

  public void setBlockId(final long blockId) {
    this.blockId = blockId;
  }

  @Override
  public BlockCacheKey clone() {
    return new BlockCacheKey(file, modified, blockId);
  }

  @Override
  public int hashCode() {
    // Overflow wraps around, which only mixes the bits; both halves are folded into the int.
    long h = (file * 31 + modified) * 31 + blockId;
    return (int) (h ^ (h >>> 32));
  }

  @Override
  public boolean equals(final Object other) {
    if (other instanceof BlockCacheKey) {
      final BlockCacheKey o = (BlockCacheKey) other;
      // All three fields, as in hashCode, so equal keys hash alike.
      return file == o.file && modified == o.modified && blockId == o.blockId;
    }
    return false;
  }

  @Override
  public String toString() {
    return "BlockCacheKey(file=" + file + ", modified=" + modified + ", block=" + blockId + ")";
  }
}
