package org.apache.lucene.store.block;

import com.bradato.admin.api.IndexEngineStatus;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fixed-size cache of file blocks in memory banks (slabs), on the heap or in direct memory,
 * shared by all directories of an index storage. When all slots are taken, the least recently
 * used block gives up its slot. Banks are allocated when their first slot is used.
 */
public final class BlockCache {
  private final boolean directMemory;
  private final int blockSize;
  /**
   * Positions map to blocks by shifts: with 8192-byte blocks the shift is 13, and position 20000
   * is block 2 at offset 3616.
   */
  private final int blockShift;
  private final int blocksPerBank;
  private final int totalBlocks;
  private final ByteBuffer[] banks;

  /** Least recently used first; guarded by this. */
  private final LinkedHashMap<BlockCacheKey, BlockCacheLocation> blocks =
      new LinkedHashMap<BlockCacheKey, BlockCacheLocation>(16, 0.75f, true);
  /** Slots below this were handed out at least once; guarded by this. */
  private int nextSlot = 0;

  private final BlockingQueue<byte[]> buffers;
  private final AtomicLong fileIds = new AtomicLong();
  private final AtomicLong writes = new AtomicLong();
  private final AtomicLong readTime = new AtomicLong();

  /**
   * @param directMemory true to keep the banks outside the heap
   * @param totalMemory the memory of all banks together
   * @param slabSize the memory of one bank
   * @param blockSize the block size, a power of 2
   * @param bufferSize the memory of the pool of block read buffers
   */
  public BlockCache(final boolean directMemory, final long totalMemory, final int slabSize, final int blockSize, final int bufferSize) {
    if (blockSize < 1 || (blockSize & (blockSize - 1)) != 0) {
      throw new IllegalArgumentException("Block size must be a power of 2: " + blockSize);
    }
    this.directMemory = directMemory;
    this.blockSize = blockSize;
    this.blockShift = Integer.numberOfTrailingZeros(blockSize);
    // At least one block per bank; a slab remainder smaller than a block is unused, so a
    // 10000-byte slab of 4096-byte blocks holds 2.
    this.blocksPerBank = Math.max(1, slabSize / blockSize);
    final long bankSize = (long) blocksPerBank * blockSize;
    // Whole banks only, at least one: 100 MB in 8 MB banks gives 12 banks, and the rest is not
    // used.
    this.banks = new ByteBuffer[(int) Math.max(1L, totalMemory / bankSize)];
    this.totalBlocks = banks.length * blocksPerBank;
    // The pool holds bufferSize / blockSize buffers, at least one.
    this.buffers = new ArrayBlockingQueue<byte[]>(Math.max(1, bufferSize / blockSize));
  }

  public int getBlockSize() {
    return blockSize;
  }

  public long getBlockId(final long position) {
    return position >>> blockShift;
  }

  public int getBlockOffset(final long position) {
    // The mask only works because blockSize is a power of 2, as the constructor checks.
    return (int) (position & (blockSize - 1));
  }

  public long getBlockPosition(final long blockId) {
    return blockId << blockShift;
  }

  long newFileId() {
    return fileIds.incrementAndGet();
  }

  /**
   * Returns where the block is cached, or null.
   */
  public synchronized BlockCacheLocation fetch(final BlockCacheKey key) {
    return blocks.get(key);
  }

  /**
   * Returns a view of the location's bank for one reader, with its own position.
   */
  public ByteBuffer getBank(final BlockCacheLocation location) {
    final ByteBuffer bank;
    synchronized (this) {
      // Banks are allocated under this lock, so reading the slot under it sees the allocated bank.
      bank = banks[location.bankId];
    }
    // The duplicate shares the content but has its own position, so readers do not move one
    // another.
    return bank.duplicate();
  }

  /**
   * Copies length bytes from blockOffset of the cached block into b. Returns false, and the
   * bytes are not to be used, when there is no location or the block was evicted meanwhile.
   */
  public boolean read(final BlockCacheLocation location, final ByteBuffer bank, final int blockOffset,
      final byte[] b, final int offset, final int length) {
    if (location == null || location.isRemoved()) {
      return false;
    }
    // The bank must be the one getBank returned for this location.
    bank.position((location.block << blockShift) + blockOffset);
    bank.get(b, offset, length);
    // Checked again after the copy: an eviction during the copy may have overwritten the block.
    return !location.isRemoved();
  }

  /**
   * Caches a block read from the file and returns its location. A block cached meanwhile by
   * another reader is kept as it is.
   *
   * @param readTime the milliseconds the read from the file took
   */
  public BlockCacheLocation store(final BlockCacheKey key, final byte[] data, final int offset, final int length, final long readTime) {
    final BlockCacheLocation location;
    synchronized (this) {
      // Checked under the lock so two readers of the same block store it only once.
      final BlockCacheLocation cached = blocks.get(key);
      if (cached != null) {
        return cached;
      }
      location = newLocation();
      final ByteBuffer bank = banks[location.bankId].duplicate();
      bank.position(location.block << blockShift);
      // At most one block is copied; a longer length is cut to blockSize.
      bank.put(data, offset, Math.min(length, blockSize));
      // Cloned because a reader moves its key on to other blocks after storing.
      blocks.put(key.clone(), location);
    }
    // These totals are updated outside the lock and are only reported.
    this.writes.addAndGet(length);
    this.readTime.addAndGet(readTime);
    return location;
  }

  /**
   * Takes a slot never used before, or else evicts the least recently used block.
   */
  private BlockCacheLocation newLocation() {
    final int slot;
    // Slots are handed out in order until all are used; from then on every new block evicts one.
    if (nextSlot < totalBlocks) {
      slot = nextSlot++;
    } else {
      // The map is in access order, so the least recently fetched or stored block comes first.
      final Iterator<Map.Entry<BlockCacheKey, BlockCacheLocation>> eldest = blocks.entrySet().iterator();
      final BlockCacheLocation evicted = eldest.next().getValue();
      eldest.remove();
      // Marked before its slot is reused, so a concurrent read of the evicted block returns false.
      evicted.remove();
      // With 32 blocks per bank, bank 2 block 6 is slot 70.
      slot = evicted.bankId * blocksPerBank + evicted.block;
    }
    final int bankId = slot / blocksPerBank;
    // A bank is allocated only when its first slot is taken.
    if (banks[bankId] == null) {
      final int size = blocksPerBank * blockSize;
      banks[bankId] = directMemory ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
    }
    return new BlockCacheLocation(bankId, slot % blocksPerBank);
  }

  /**
   * Returns a buffer of at least one block for reading from the file.
   */
  public byte[] getBlockBuffer() {
    final byte[] buffer = buffers.poll();
    // An empty pool is answered with a new buffer of exactly one block.
    return buffer != null ? buffer : new byte[blockSize];
  }

  /**
   * Gives a buffer back to the pool; a full pool drops it.
   */
  public void releaseBlockBuffer(final byte[] buffer) {
    buffers.offer(buffer);
  }

  /**
   * Reports the bytes read into the cache, the time those reads took, and the cached bytes.
   */
  public void addStatus(final IndexEngineStatus status) {
    final long size;
    synchronized (this) {
      // Every cached block counts at full block size, however many bytes it holds.
      size = (long) blocks.size() * blockSize;
    }
    status.setDiskCacheWrites(writes.get());
    status.setDiskCacheReadTime(readTime.get());
    status.setDiskCacheSize(size);
  }
}
