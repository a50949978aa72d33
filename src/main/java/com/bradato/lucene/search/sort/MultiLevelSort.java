/*
 * Chains two comparators lexicographically: y is asked only when x reports a tie. Longer chains
 * are built by nesting, with x itself a MultiLevelSort. setSegment, setTop and set go to both
 * children so each keeps its own slot values in step. isAscending reports x's direction, while
 * each child applies its own direction when comparing.
 */
package com.bradato.lucene.search.sort;

import java.io.IOException;

/**
 * Computes a sort ordering when there are multiple sort fields.
 */
public final class MultiLevelSort extends SortComparator {
	private final SortComparator x;
	private final SortComparator y;

	public MultiLevelSort(final SortComparator x, final SortComparator y) {
		super(x.isAscending());
	    this.x = x;
	    this.y = y;
	}

	@Override
	public void setSegment(final int segmentId, final int segmentOffset) throws IOException {
		this.x.setSegment(segmentId, segmentOffset);
		this.y.setSegment(segmentId, segmentOffset);
	}

	@Override
	public int compare(final int slot1, final int slot2) {
		final int cmp = x.compare(slot1, slot2);
		// Example: x returns 0 and y returns -1, so the result is -1; if x returns 1, y is never
		// consulted.
		return cmp == 0 ? y.compare(slot1, slot2) : cmp;
	}

	@Override
	public int compareTop(final int doc) throws IOException {
		final int cmp = x.compareTop(doc);
		return cmp == 0 ? y.compareTop(doc) : cmp;
	}

	@Override
	public int compareRandom(final int segmentId, final int segmentOffset, final int doc) throws IOException {
 		final int cmp = x.compareRandom(segmentId, segmentOffset, doc);
	    return cmp == 0 ? y.compareRandom(segmentId, segmentOffset, doc) : cmp;
	}

	@Override
	public final void setTop(final int slot) {
		// Both children must cache their top value, since y is consulted whenever x ties.
		x.setTop(slot);
		y.setTop(slot);
	}

	@Override
	public final void set(final int slot, final int doc) throws IOException {
		x.set(slot, doc);
		y.set(slot, doc);
	}

	@Override
	public String encode(int segmentId, int segmentOffset, int doc) throws IOException {
		// Only the first key is encoded; get below likewise reads only x.
		return x.encode(segmentId, segmentOffset, doc);
	}

	@Override
	public String get(int slot) {
		return x.get(slot);
	}
}
