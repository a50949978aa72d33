/*
 * Reads back one segment's join terms spilled to a temporary file. Each term is stored as a VInt
 * length, the term bytes, VInt parent and child counts, then the parent records and the child
 * records. Every record is 12 bytes: port, doc and score bits as ints. nextKey reads a term
 * header, and seekParents or seekChildren points the doc cursor at one group of records. mark and
 * reset save only the doc cursor.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.store.TempFileChannel;
import com.bradato.lucene.store.TempFileInput;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * A MapReduce result consisting of terms from a single segments index
 * that has been spilled to disk.
 *
 */
final class JoinTermsReader extends JoinTerms {

	private static final int RECORD_SIZE= 12;

	private final int termCount;
	private int termIndex= 0;
	private final TempFileInput input;
	private final BytesRef key;
	private int parentCount= 0;
	private int childrenCount= 0;
	private long parentOffset= 0L;
	private long childrenOffset= 0L;

	private int docCount;
	private long docOffset;

	private int markDocCount;
	private long markDocOffset;

	private int port;
	private int doc;
	private float score;

	/**
	 * Constructor.
	 */
	public JoinTermsReader(final TempFileChannel channel, final long startOffset, final int termCount,
						   final int maxTermLength) {
		this.termCount= termCount;
		// The key buffer is allocated once at maxTermLength, and each term's bytes are read into
		// it in place.
		this.key= new BytesRef(maxTermLength);
		this.input= channel.openInput();
		// Starting with childrenOffset at startOffset and childrenCount at zero makes the first
		// nextKey seek land exactly on the first term header.
		this.childrenOffset= startOffset;
	}

	@Override
	public boolean nextKey() throws IOException {
		if (termIndex < termCount) {
			// The next header starts right after the previous term's child records. For example,
			// with parentOffset P, 2 parents and 3 children, the children start at P+24 and the
			// next header at P+60.
			this.input.seek(childrenOffset + RECORD_SIZE*childrenCount);
			this.key.length= this.input.readVInt();
			this.key.offset= 0;
			this.input.readBytes(this.key.bytes, 0, this.key.length);
			this.parentCount= this.input.readVInt();
			this.childrenCount= this.input.readVInt();
			this.parentOffset= this.input.getFilePointer();
			this.childrenOffset= this.parentOffset + (RECORD_SIZE*this.parentCount);
			termIndex+= 1;
			return true;
		}
		return false;
	}

	@Override
	public BytesRef key() {return key;}

	@Override
	public void mark() {
		this.markDocCount= this.docCount;
		this.markDocOffset= this.docOffset;
	}

	@Override
	public void reset() {
		this.docCount= this.markDocCount;
		this.docOffset= this.markDocOffset;
	}

	@Override
	public int seekParents() {
		this.docCount= this.parentCount;
		this.docOffset= this.parentOffset;
		return this.docCount;
	}

	@Override
	public int seekChildren() {
		this.docCount= this.childrenCount;
		this.docOffset= this.childrenOffset;
		return this.docCount;
	}

	@Override
	public boolean nextDoc() throws IOException {
		if (this.docCount > 0) {
			// Each call seeks to the saved offset because nextKey moves the same input. This lets
			// reset restore the cursor just by restoring the count and offset.
			this.input.seek(this.docOffset);
			this.port= this.input.readInt();
			this.doc= this.input.readInt();
			this.score= Float.intBitsToFloat(this.input.readInt());
			this.docCount-= 1;
			this.docOffset+= RECORD_SIZE;
			return true;
		} else return false;
	}

	@Override
	public int port() {return this.port;}

	@Override
	public int doc() {return this.doc;}

	@Override
	public float score() {return this.score;}
}
