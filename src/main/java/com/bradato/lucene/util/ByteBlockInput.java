package com.bradato.lucene.util;

import java.io.Closeable;

import org.apache.lucene.store.DataInput;

/**
 * Implements an in memory list of bytes this is read into as a data input stream.
 */
public class ByteBlockInput extends DataInput implements Closeable {

    private int filePointer = 0;
    protected ByteBlockBuilder blocks;

    /** Constructs an instance using the given blocks. */
    public ByteBlockInput(ByteBlockBuilder blocks) {
        // The builder is shared rather than copied, so bytes written to it later can still be read
        // through this input.
        this.blocks = blocks;
    }

    /** Returns this stream's current file pointer. */
    public final int getFilePointer() {
        return filePointer;
    }

    /** Seeks the stream to an offset. */
    public final void seek(int pos) {
        this.filePointer = pos;
    }

    /** Reads the next byte. */
    @Override
    public final byte readByte() {
        // Reads go through the builder's global offsets, so they cross block boundaries without
        // any help from the caller.
        byte result = blocks.readByte(filePointer);
        ++filePointer;
        return result;
    }

    /** Reads the next chunk of bytes. */
    @Override
    public final void readBytes(byte[] buffer, int offset, int length) {
        blocks.readBytes(filePointer, buffer, offset, length);
        filePointer += length;
    }

    /** Releases the reference to the underlying blocks. */
    @Override
    public void close() {
        blocks = null;
    }
}
