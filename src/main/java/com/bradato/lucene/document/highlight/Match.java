/*
 * Records one match: a position range, character offsets, a score and optionally the term bytes.
 * save writes the fields in a fixed order and valueOf reads them back in that same order. The sort
 * order is what Highlighter uses before fragmenting.
 */
package com.bradato.lucene.document.highlight;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

public final class Match implements Comparable<Match> {
	public static final Match[] EMPTY_ARRAY = new Match[0];
	
	/**
	 * A null term marks a non-atomic match; atomic() tests exactly this.
	 */
	public final BytesRef term;
	public final float score;
	public final int startPos;
	public final int endPos;
	public final int startOffset;
	public final int endOffset;
	
	/**
	 * Builds a match with no term and a score of 0.
	 */
	public Match(int startPos, int endPos, int startOffset, int endOffset) {
		this(null, startPos, endPos, startOffset, endOffset, 0f);
	}
	
	public Match(BytesRef term, int startPos, int endPos, int startOffset, int endOffset, float score) {
		this.term = term;
		this.startPos = startPos;
		this.endPos = endPos;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.score = score;
	}

	public void save(DataOutput output) throws IOException {
		// The term is written with a length prefix; a null term writes length 0, so an empty term
		// also reads back as null.
		if (this.term != null) {
			output.writeVInt(this.term.length);
			output.writeBytes(this.term.bytes, this.term.offset, this.term.length);
		}else {
			output.writeVInt(0);
		}
		
		// The score is stored as raw float bits in 4 fixed bytes, so it reads back exactly.
		output.writeInt(Float.floatToIntBits(this.score));
		output.writeVInt(this.startPos);
		output.writeVInt(this.endPos);
		output.writeVInt(this.startOffset);
		output.writeVInt(this.endOffset);
	}
	
	private static BytesRef readBytesRef(DataInput input) throws IOException {
		int length = input.readVInt();
		if (length != 0) {
			// new BytesRef(length) has that capacity but length 0, so length is set after the
			// bytes are read.
			BytesRef term = new BytesRef(length);
			input.readBytes(term.bytes, 0, length);
			term.length = length;
			return term; 
		}
		
		return null;
	}
	
	public static Match valueOf(DataInput input) throws IOException {
		BytesRef term = readBytesRef(input);
		float score = Float.intBitsToFloat(input.readInt());
		int startPos = input.readVInt();
		int endPos = input.readVInt();
		int startOffset = input.readVInt();
		int endOffset = input.readVInt();
		return new Match(term, startPos, endPos, startOffset, endOffset, score);
	}
	
	public boolean atomic() { return this.term != null; }

	@Override
	public int compareTo(Match other) {
		if (this.startPos != other.startPos) return this.startPos - other.startPos;
		if (this.endPos != other.endPos) return this.endPos - other.endPos;
		if (this.startOffset != other.startOffset) return this.startOffset - other.startOffset;
		if (this.endOffset != other.endOffset) return other.endOffset - this.endOffset;
		return Float.compare(other.score, this.score);
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		if (this.term != null) 
			buffer.append(this.term.utf8ToString()).append(' ');
		buffer.append("(pos=").append(this.startPos);
		// The span is printed only when the match covers more than one position.
		if (this.endPos - this.startPos > 1) 
			buffer.append(", span=").append(this.endPos - this.startPos);
		buffer.append(", offset=").append(this.startOffset);
		buffer.append(", length=").append(this.endOffset - this.startOffset );
		buffer.append(", score=").append(this.score);
		buffer.append(")");
		return buffer.toString();
	}
}
