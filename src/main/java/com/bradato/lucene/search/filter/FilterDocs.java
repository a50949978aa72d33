package com.bradato.lucene.search.filter;

import com.bradato.lucene.util.DocIdList;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Immutable segment partitioned cache of the documents that match a given query.  
 *
 */
public final class FilterDocs {
	
	private final DocIdList[] segments;
	
	public FilterDocs(final DocIdList[] segments) {
		this.segments = segments;
	}
	
	public DocIdList[] docs() {
		return segments;
	}
	
	/**
	 * Looks up by the segment ordinal, so the array must have one entry per segment of the reader
	 * the filter was built against.
	 */
	public DocIdList bits(final LeafReaderContext context) {
		return segments[context.ord];
	}
	
	public int segments() {
		return segments.length;
	}
	
	/**
	 * Get the number of matching documents in the filter.
	 * @return a long value.
	 */
	public long size() {
		// Uses a long because the sum of per-segment counts can exceed the int range.
		long size = 0;
		for(int i = 0; i < segments.length; i++){
			size += size(i);
		}
		return size;
	}
	
	/**
	 * Get the number of matching documents in a given segment.
	 * @param segmentId
	 * @return a long value.
	 */
	public long size(final int segmentId) {
		return segments[segmentId].size();
	}

}
