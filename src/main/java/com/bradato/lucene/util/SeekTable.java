package com.bradato.lucene.util;

import com.bradato.lucene.store.TempFileInput;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.util.ArrayUtil;

/**
 * An unboxed map from doc to file offset.
 * 
 * Written in a way that ensures a single comparison retrieves both key and
 * value from the column store.
 * 
 */
public final class SeekTable implements Searchable {

	/**
	 * Blocks hold 1 << 12 = 4096 entries each, so index 5000 maps to block 1, slot 904.
	 */
	private static final int BLOCK_SHIFT = 12;
	private static final int BLOCK_SIZE = 1 << BLOCK_SHIFT;
	private static final int BLOCK_MASK = BLOCK_SIZE - 1;

	private final Resources resources;
	private final long baseOffset;

	/**
	 * Shared empty array, so a table with no entries allocates no block storage.
	 */
	private static final int[][] DEFAULT_BLOCKS = new int[0][];
	private int[][] docs = DEFAULT_BLOCKS;
	private int[][] offsets = DEFAULT_BLOCKS;
	/**
	 * Starts at -1 so the first add increments it to block 0.
	 */
	private int blockId = -1;
	/**
	 * Starts full so the first add allocates a block before writing.
	 */
	private int blockSize = BLOCK_SIZE;
	private int size = 0;
	private int top;

	/**
	 * Initializes an empty seek table.
	 *
	 * @param resources Management of large buffers via garbage collection.
	 */
	public SeekTable(final Resources resources, final long baseOffset) {
		this.resources = resources;
		this.baseOffset = baseOffset;
	}

	public int size() {
		return size;
	}

	private int doc(final int i) {
		return docs[i >> BLOCK_SHIFT][i & BLOCK_MASK];
	}

	private long offset(final int i) {
		return baseOffset + offsets[i >> BLOCK_SHIFT][i & BLOCK_MASK];
	}

	@Override
	public int compareTop(final int i) {
		// Positive while the entry at i is below the target, which makes bisectLeft stop at the
		// first entry not less than top.
		return top - doc(i);
	}

	/**
	 * Seeks the offset for a given doc or before it.
	 *
	 * @param doc Document ID.
	 * @return The corresponding offset where the segment begins.
	 * @throws IOException
	 */
	public long seek(final int doc) throws IOException {
		top = doc;
		// With no entries, or a target before the first doc, i - 1 below becomes -1 and indexing
		// fails; callers need at least one entry with doc no greater than the target.
		final int i = SortUtils.bisectLeft(this, 0, size);
		// An equal doc returns its own offset; otherwise the previous entry, whose doc precedes
		// the target, is used.
		return (i == size || doc < doc(i)) ? offset(i - 1) : offset(i);
	}

	/**
	 * Seeks the file offset for a particular doc or just before it.
	 *
	 * @param file An input file.
	 * @param target Document ID.
	 * @return The corresponding document ID.
	 * @throws IOException
	 */
	public int seek(final TempFileInput file, final int target) throws IOException {
		// When the target lies past the last doc, bisectLeft returns size and the last entry is used.
		top = target;
		final int i = SortUtils.bisectLeft(this, 0, size);
		final int doc = (i == size) ? 0 : doc(i);
		if (i == size || target < doc) {
			file.seek(offset(i - 1));
			return doc(i - 1);
		} else {
			file.seek(offset(i));
			return doc;
		}
	}

	/**
	 * Appends a new offset to the table.
	 *
	 * @param doc Document ID.
	 * @param offset Offset in the file.
	 */
	public void add(final int doc, final long offset) {
		// Only when the current block is full, or on the first call, is a new block allocated.
		if (blockSize == BLOCK_SIZE) {
			++blockId;
			if (blockId == docs.length) {
				// Over-allocates the outer arrays so repeated growth copies only occasionally.
				final int newSize = ArrayUtil.oversize(blockId + 1, 8);
				docs = Arrays.copyOf(docs, newSize);
				offsets = Arrays.copyOf(offsets, newSize);
			}
			blockSize = 0;
			docs[blockId] = resources.newIntArray(BLOCK_SIZE);
			offsets[blockId] = resources.newIntArray(BLOCK_SIZE);
		}
		docs[blockId][blockSize] = doc;
		// Offsets are stored relative to baseOffset as int, so each must lie within 2^31 bytes of
		// it.
		offsets[blockId][blockSize] = (int) (offset - baseOffset);
		++blockSize;
		++size;
	}

	/**
	 * The size of the data structure in memory.
	 * 
	 * @return The number of bytes.
	 */
	public long memSize() {
		// Counts allocated blocks, not entries: two int arrays of 4096, i.e. 32768 bytes per
		// block.
		return (blockId + 1) * BLOCK_SIZE * 8L;
	}
}
