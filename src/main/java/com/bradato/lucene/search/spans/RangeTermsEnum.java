/*
 * Restricts a terms enumeration to inclusive [min, max] pairs, kept flat in one queue as min
 * followed by max. nextSeekTerm pops pairs to choose where to seek, and accept consumes pairs as
 * terms pass their max, so pairs have to be added in ascending, non-overlapping order.
 */
package com.bradato.lucene.search.spans;

import java.util.LinkedList;

import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public final class RangeTermsEnum extends FilteredTermsEnum {
	private BytesRef minValue;
	private BytesRef maxValue;

	private final LinkedList<BytesRef> ranges = new LinkedList<>();

	public RangeTermsEnum(TermsEnum iter) {
		super(iter);
	}

	public void addRange(BytesRef minTerm, BytesRef maxTerm) {
		ranges.add(minTerm);
		ranges.add(maxTerm);
	}

	@Override
	protected BytesRef nextSeekTerm(BytesRef term) {
	    while (ranges.size() >= 2) {
	        minValue = ranges.removeFirst();
	        maxValue = ranges.removeFirst();
	        if (term != null) {
	            if (term.compareTo(maxValue) > 0) {
	                continue;
	            }
	            // A term already inside the pair is sought directly instead of rewinding to min.
	            if (term.compareTo(minValue) > 0) {
	                return term;
	            }
	        }
	        return minValue;
	    }
	    minValue = null;
	    maxValue = null;
	    return null;
	}

	@Override
	protected AcceptStatus accept(BytesRef term) {
		while (maxValue == null || term.compareTo(maxValue) > 0) {
			if (ranges.isEmpty()) {
				return AcceptStatus.END;
			}

			if (term.compareTo(ranges.getFirst()) < 0){
				return AcceptStatus.NO_AND_SEEK;
			}

			// Fetch new range
			minValue = ranges.removeFirst();
			maxValue = ranges.removeFirst();
		}

		return AcceptStatus.YES;
	}
}
