/*
 * Reads table data from an in-memory byte array by advancing a cursor; reset returns the cursor to
 * zero so the rows can be read again.
 */
package com.bradato.lucene.table;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

final class MemoryInput extends TableInput {
    private final BytesRef buffer;
    private int cursor = 0;
    
    public MemoryInput(byte[] buffer) {
        this.buffer = new BytesRef(buffer);
    }
    
    @Override
    public byte readByte() {
        // Reading past the array's end throws.
        byte result = this.buffer.bytes[this.cursor];
        this.cursor++;
        return result;
    }

    @Override
    public void readBytes(byte[] b, int offset, int length) {
        System.arraycopy(
            this.buffer.bytes, this.cursor, b, offset, length);
        this.cursor += length;
    }

    @Override
    public void reset() throws IOException {
        this.cursor = 0;
    }
}
