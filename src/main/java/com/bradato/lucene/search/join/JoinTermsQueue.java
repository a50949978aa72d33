package com.bradato.lucene.search.join;

import java.io.IOException;
import java.util.Comparator;

import org.apache.lucene.util.BytesRef;

/**
 * A sorted list of MapReduce results from separate indexes.
 * Sorted on term compares.  The head of queue always points
 * to the minimum item.  This allows merging loops based on
 * {@link #nextKey()}.
 *
 */
final class JoinTermsQueue extends JoinTerms {

	private static final Comparator<BytesRef> comparator=
							BytesRef.getUTF8SortedAsUnicodeComparator();

	private final JoinTerms[] segments;
	private int length;
	private int limit;
	private int current;
	private int markCurrent;

	/**
	 * Constructor. The array is reordered in place.
	 */
	public JoinTermsQueue(final JoinTerms[] segments) {
		this.segments= segments;
		this.length= segments.length;
		this.limit= segments.length;
	}

	/**
	 * Iterate the segments and pick out sorted segments. Write
	 * segments with the current key at the front.
	 */
	@Override
	public boolean nextKey() throws IOException {
		// Segments that produced a new key are re-inserted in sorted order; the first length
		// entries held the previous key and are advanced, the rest up to limit keep their pending
		// key.
		int count= 0;
		for (int i= 0; i < this.length; ++i) {
			if (this.segments[i].nextKey()) {
				insert(this.segments[i], count);
				++count;
			}
		}
		// Entries from length up to limit were not advanced and are merged back unchanged;
		// exhausted segments drop out because they are not re-inserted.
		for (int i= this.length; i < this.limit; ++i) {
			insert(this.segments[i], count);
			++count;
		}
		this.limit= count;
		if (this.limit > 0) {
			// After sorting, the run of segments equal to the smallest key becomes the active
			// group for seek, mark and nextDoc.
			final BytesRef top= this.segments[0].key();
			this.length= 1;
			for (int i= 1; i < this.limit; ++i) {
				if (top.bytesEquals(this.segments[i].key())) {
					++this.length;
				} else break;
			}
			return true;
		} else return false;
	}

	// The array is sorted, make room and store the segment
	private void insert(final JoinTerms iter, int size) {
		while (size > 0) {
			final int cmp= comparator.compare(iter.key(), this.segments[size-1].key());
			// Equal keys stay after existing ones, keeping the insertion stable.
			if (cmp >= 0) {
				this.segments[size]= iter;
				return;
			}
			this.segments[size]= this.segments[size-1];
			--size;
		}
		this.segments[0]= iter;
	}

	@Override
	public void mark() {
		this.markCurrent= this.current;
		for (int i= 0; i < this.length; ++i) {
			this.segments[i].mark();
		}
	}

	@Override
	public void reset() {
		this.current= this.markCurrent;
		for (int i= 0; i < this.length; ++i) {
			this.segments[i].reset();
		}
	}

	@Override
	public int seekParents() {
		int count= 0;
		for (int i= 0; i < this.length; ++i) {
			count+= this.segments[i].seekParents();
		}
		this.current= 0;
		return count;
	}

	@Override
	public int seekChildren() {
		int count= 0;
		for (int i= 0; i < this.length; ++i) {
			count+= this.segments[i].seekChildren();
		}
		this.current= 0;
		return count;
	}

	@Override
	public boolean nextDoc() throws IOException {
		// Drains the active segments in order, moving to the next when one runs out of docs.
		while (this.current < this.length) {
			if (this.segments[this.current].nextDoc()) {
				return true;
			} else this.current+= 1;
		}
		return false;
	}

	@Override
	public BytesRef key() {return this.segments[0].key();}

	@Override
	public int port() {return this.segments[this.current].port();}

	@Override
	public int doc() {return this.segments[this.current].doc();}

	@Override
	public float score() {return this.segments[this.current].score();}
}
