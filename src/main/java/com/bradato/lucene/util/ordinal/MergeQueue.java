package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.util.PriorityQueue;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public final class MergeQueue extends PriorityQueue<OrdinalEnum> {

	public MergeQueue(int size) {
		super(size);
	}

	private int compare(BytesRef a, BytesRef b) {
		return a.compareTo(b);
	}

	@Override
	protected boolean lessThan(OrdinalEnum a, OrdinalEnum b) {
		return compare(a.term(), b.term()) < 0;
	}
	
	/**
	 * Assigns global ordinals in term order: each distinct term gets one ordinal, and every enum
	 * holding it records that ordinal through next(). Returns the last ordinal, which is the
	 * distinct term count.
	 */
	public int merge() throws IOException {
		int ordinal = 0;
		OrdinalEnum top = pop();
		while(size() > 0) {
			final BytesRef term = top.term();
			ordinal++;
			// Add all matching terms
			OrdinalEnum next = top();
			while (next != null && compare(term, next.term()) == 0) {
				// Add sub document then push down to preserve order
				if (next.next(ordinal)) {
					next = pushDown();
				} else {
					pop();
					next = top();
				}
			}
			// Add top then push down to order by term
			if (top.next(ordinal)) {
				top = replaceTop(top);
			} else {
				top = pop();
			}
		}
		// Consume Terms Here
		if(top != null) {
			do {
				ordinal++;
			} while(top.next(ordinal));
		}
		return ordinal;
	}
}
