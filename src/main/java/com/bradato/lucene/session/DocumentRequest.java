/*
 * Collects row numbers up to a fixed capacity and serializes them as a DOCUMENT_REQUEST frame: one
 * type byte, an int count, then each row as an int.
 */
package com.bradato.lucene.session;

import java.nio.ByteBuffer;

public class DocumentRequest {

	private final int[] rows;
	private int size = 0;
	
	public DocumentRequest (final int capacity) {
	    rows = new int[capacity];
	}
	
	public void add (final int row) {
		// Adding past the capacity throws ArrayIndexOutOfBoundsException.
		rows[size] = row;
		size++;
	}
	
	public int get (final int i) {
	     return rows[i];
	}
	
	public int size() {
	    return size;
	}
	
	public ByteBuffer toBytes() {
		// One type byte, a four-byte count and four bytes per row; three rows give 17 bytes.
		final ByteBuffer buffer = ByteBuffer.allocate(5+size*4);
		
		buffer.put(FrameType.DOCUMENT_REQUEST.encode());
		buffer.putInt(size);
		for (int i=0; i<size; i++) {
			buffer.putInt(rows[i]);
		}
		
		buffer.flip();
		return buffer;
	}
	
}
