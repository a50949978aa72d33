package com.bradato.lucene.search.relevancy;

import java.io.Serializable;

/**
 * A single linear segment of a score table. For example, the following segment defines a
 * range of 2.5 to 5 with a count of 64.
 * <pre>
 *  new Segment(2.5f, 5f, 64)
 * </pre>
 */
public final class Segment implements Serializable {
	private final float min;
	private final float max;
	private final int count;
	
	public Segment(float min, float max, int count) {
		this.min = min;
		this.max = max;
		this.count = count;
	}
	
	/**
	 * The smallest score to include in the segment.
	 */
	public float getMinScore() {
		return min;
	}

	/**
	 * The largest score to include in the segment.
	 */
	public float getMaxScore() {
		return max;
	}

	/**
	 * The count assigned to this segment.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * If greater is true, the lowest value in the table for this segment, else the highest.
	 */
	public float getScoreStart(boolean greater) {
		// Segments may be declared with min above max, so the bounds are ordered according to the
		// direction of the table.
		return greater ? Math.min(min, max) : Math.max(min, max);
	}

	/**
	 * If greater is true, the highest value in the table for this segment, else the lowest.
	 */
	public float getScoreEnd(boolean greater) {
		return greater ? Math.max(min, max) : Math.min(min, max);
	}
	
	public float getScoreDelta() {
		// Always non-negative whatever the order of min and max; for Segment(2.5f, 5f, 64) it is
		// 2.5.
		return (max > min) ? max - min : min - max;
	}
}
