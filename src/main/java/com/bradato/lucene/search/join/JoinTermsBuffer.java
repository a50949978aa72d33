/*
 * Iterates one in-memory JoinTermsWriter's terms, in the order its hash returns them, and the
 * parent and child doc lists for each term. nextKey loads a term id and its bytes. seekParents or
 * seekChildren then picks that term's chain start and length from the roots or children Docs.
 * nextDoc walks the chain one record at a time. mark and reset save and restore only the chain
 * position, so a caller can scan children and then resume the parent chain.
 */
package com.bradato.lucene.search.join;

import org.apache.lucene.util.BytesRef;

/**
 * A MapReduce result consisting of terms from a single segments index.
 *
 */
final class JoinTermsBuffer extends JoinTerms {

	private int blockId;
	private int blockOffset;
	private int[] block;
	private int nextOffset;
	private int iterCount;

	private int markNextOffset;
	private int markIterCount;

	private int termId;

	private final int termCount;
	private int termIndex = 0;
	private final JoinTermsWriter index;
	private final JoinTermsWriter.Docs roots, children;
	private final BytesRef bytesRef= new BytesRef();

	/**
	 * Constructor.
	 */
	public JoinTermsBuffer(final JoinTermsWriter index) {
		this.index= index;
		this.roots= index.roots;
		this.children= index.children;
		this.termCount= index.hash.size();
	}

	@Override
	public BytesRef key() {return bytesRef;}

	@Override
	public boolean nextKey() {
		if (termIndex < termCount) {
			// Get the next term and look in the chains
			termId= index.hash.get(termIndex);
			index.hash.getTerm(bytesRef, termId);
			termIndex+= 1;
			return true;
		}
		return false;
	}

	@Override
	public void mark() {
		markNextOffset = nextOffset;
		markIterCount = iterCount;
	}

	@Override
	public void reset() {
		nextOffset = markNextOffset;
		iterCount = markIterCount;
	}

	@Override
	public int seekParents() {
		// Term ids at or past the counts array length have no entries on this side, so the count
		// is set to zero instead of reading out of range.
		if (termId < roots.counts.length) {
			nextOffset= roots.offsets[termId];
			iterCount= roots.counts[termId];
		} else iterCount= 0;
		return iterCount;
	}

	@Override
	public int seekChildren() {
		if (termId < children.counts.length) {
			nextOffset= children.offsets[termId];
			iterCount= children.counts[termId];
		} else iterCount = 0;
		return iterCount;
	}

	@Override
	public boolean nextDoc() {
		if (iterCount > 0) {
			final int offset= nextOffset;
			// The packed offset holds the block index in the high bits and the slot in the low 16
			// bits. For example, 0x00030010 gives block 3, slot 16.
			blockId= offset >> 16;
			blockOffset= offset & 0xffff;
			block= index.blocks[blockId];
			// Slot 0 of each record holds the packed offset of the next record in the chain. Slots
			// 1 to 3 hold the port, the doc and the score bits that port(), doc() and score()
			// read.
			nextOffset= block[blockOffset];
			iterCount--;
			return true;
		}
		return false;
	}

	@Override
	public int port() {return block[blockOffset+1];}

	@Override
	public int doc() {return block[blockOffset+2];}

	@Override
	public float score() {return Float.intBitsToFloat(block[blockOffset+3]);}
}
