/*
 * Collects numeric terms as long bits in blocks of 16384 longs, allocated through malloc. Full
 * blocks go to a list, and current holds the partly filled last block; getNumeric returns all of
 * them as a two-level array.
 */
package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.schema.NumericType;
import com.bradato.lucene.util.resources.Resources;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.util.BytesRef;

final class NumericTerms extends TermCollector {
	private static final int	BLOCK_SHIFT	= 14;
	private static final int	BLOCK_SIZE	= 1 << BLOCK_SHIFT;	// 16K == 128KB
	private static final int 	BLOCK_MASK = BLOCK_SIZE - 1;

	private final NumericType	type;
	private final List<long[]>	blocks = new ArrayList<>();
	private int size = 0;
	private long[] current;
	private int blockOffset = 0;
	private final Resources malloc;
	

	public NumericTerms(final NumericType type, final Resources malloc) {
		this.type = type;
		this.malloc = malloc;
		current = malloc.newLongArray(BLOCK_SIZE);
	}
	
	/**
	 * Example: index 20000 reads block 1, slot 3616.
	 */
	public static long getTerm(long[][] terms, int index) {
		return terms[index >>> BLOCK_SHIFT][index & BLOCK_MASK];
	}
	
	@Override
	public int size() {
		return size;
	}

	@Override
	public void add(BytesRef term) {
		// A full block is handed to the list before a new one is allocated, so current is always
		// the last, partial block.
		if(blockOffset == current.length) {
			blocks.add(current);
			current = malloc.newLongArray(BLOCK_SIZE);
			blockOffset = 0;
		}
		final long bits = type.termToLongBits(term);
		current[blockOffset] = bits;
		blockOffset++;
		size++;
	}

	@Override
	public long[][] getNumeric() {
		final long[][] result = new long[blocks.size()+1][];
		int blockId = 0;
		for (long[] block : blocks) {
			result[blockId] = block;
			blockId++;
		}
		// The last block is copied only up to blockOffset, so the result has no unused tail slots.
		result[blockId] = malloc.copyOf(current, blockOffset);
		return result;
	}

	@Override
	public void close() {
		blocks.clear();
		current = null;
		malloc.freeLongArray(BLOCK_SIZE);
	}
	
}
