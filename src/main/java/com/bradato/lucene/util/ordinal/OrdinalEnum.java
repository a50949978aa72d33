/*
 * Tracks one segment's terms during a merge of sorted term lists. Each next call gives the current
 * local ordinal its global ordinal, stores the difference in map and advances to the next term.
 * map has size + 1 slots because local ordinals start at 1.
 */
package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public class OrdinalEnum {
	private BytesRef	cursor;
	private int[]		map;
	private final int	size;
	private int			index = 0;
	private final Resources	malloc;
	private int maxDelta = 0;
	private int minDelta = Integer.MAX_VALUE;
	private final OrdinalCursor terms;

	public OrdinalEnum(Resources malloc, OrdinalCursor terms) throws IOException {
		this.malloc = malloc;
		this.terms = terms;
		this.size = terms.getValueCount();
		this.map = malloc.newIntArray(size+1);
	}
	
	/**
	 * Returns false for a cursor with no values; otherwise it resets the delta range and loads
	 * ordinal 1's term.
	 */
	public boolean init() {
		if(terms.getValueCount() > 0) {
			maxDelta = 0;
			minDelta = Integer.MAX_VALUE;
			index = 0;
			cursor = terms.getTerm(1);
			return true;
		} else {
			return false;
		}
	}
	
	public BytesRef term() {
		return cursor;
	}
	
	public OrdinalMap ordMap() {
		// When every delta is equal, the array is released and a constant-delta map is returned
		// instead.
		if(maxDelta == minDelta) {	// Short-Circuit delta is equal in all values
			map=null;	malloc.freeIntArray(size+1);
			return OrdinalMap.get(maxDelta);
		} else {
			return OrdinalMap.get(map);
		}		
	}
	
	/**
	 * Example: local ordinal 3 merged as global ordinal 5 stores delta 2. Returns false once the
	 * last local term has been assigned.
	 */
	public boolean next(final int topOrdinal) {
		index++;
		final int delta = topOrdinal-index;
		map[index] = delta;
		maxDelta = Math.max(maxDelta, delta);
		minDelta = Math.min(minDelta, delta);
		if(index < size) {
			cursor = terms.getTerm(index+1);
			return true;
		} else {
			return false;
		}
	}
}
