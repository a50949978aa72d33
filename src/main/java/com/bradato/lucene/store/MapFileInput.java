/*
 * Reads a MapFileChannel back from its in-memory pages through a file pointer of its own. Several
 * inputs on one channel therefore keep separate positions, and seek only moves that pointer.
 */
package com.bradato.lucene.store;

import java.io.IOException;

/**
 * Reads bytes back from the pages of a {@link MapFileChannel}.
 */
final class MapFileInput extends TempFileInput {
    private final MapFileChannel channel;

    private long filePointer = 0;

    public MapFileInput(final MapFileChannel channel) {
        super();
        this.channel = channel;
    }


    @Override
    public long getFilePointer() {
        return filePointer;
    }

    @Override
    public void seek(final long offset) throws IOException {
        filePointer = offset;
    }

    @Override
    public void readBytes(final byte[] b, int offset, int len) throws IOException {
        // The pointer is split into a page index and an offset. For example, reading 10 bytes at
        // 16380 takes 4 bytes from the end of page 0 and 6 from the start of page 1.
        int pageId = (int)(filePointer / MapFileChannel.pageSize);
        int pageOffset = (int)(filePointer % MapFileChannel.pageSize);

        while (len > 0) {
            final byte[] page = channel.getPage(pageId);

            final int amount = Math.min(page.length - pageOffset, len);
            System.arraycopy(page, pageOffset, b, offset, amount);
            offset += amount;
            len -= amount;
            filePointer += amount;
            pageOffset = 0;
            pageId++;
        }
    }

    @Override
    public byte readByte() throws IOException {
        // The same split is used for a single byte: position 16384 reads byte 0 of page 1.
        final byte[] page = channel.getPage((int)(filePointer / MapFileChannel.pageSize));
        final byte result = page[(int)(filePointer % MapFileChannel.pageSize)];
        ++filePointer;
        return result;
    }

}
