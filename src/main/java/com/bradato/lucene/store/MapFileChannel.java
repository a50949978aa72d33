/*
 * A temporary file that takes sequential writes in 16 KiB pages. Each full page is written to the
 * file at its page offset, and a copy is kept in an in-memory page table. The page still being
 * filled lives only in the shared buffer, which getPage returns directly, so MapFileInput can read
 * everything written so far from memory. Closing releases the file and deletes it.
 */
package com.bradato.lucene.store;

import com.bradato.sdk.error.SearchEngineError;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Temporary file channel that also keeps a copy of every written page in memory.
 */
final class MapFileChannel extends TempFileChannel {
    private static final byte[][] DEFAULT_PAGE_TABLE = new byte[0][];

    private final File path;
    private final RandomAccessFile raf;
    private final FileChannel channel;
    private final byte[] buffer;
    private final ByteBuffer byteBuffer;
    private int currentPage = 0;
    private int bufferOffset = 0;
    private byte[][] pages = DEFAULT_PAGE_TABLE;

    protected static final int pageSize = 16 * 1024;

    public MapFileChannel(final File path) throws IOException {
        super();
        log.trace("Opening Temporary File %s", path);
        this.path = path;
        raf = new RandomAccessFile(path, "rw");
        channel = raf.getChannel();
        buffer = new byte[pageSize];
        byteBuffer = ByteBuffer.wrap(buffer);
    }

    @Override
    public MapFileInput openInput(final int bufferSize) {
        return new MapFileInput(this);
    }

    @Override
    public long getFilePointer() {
        // Full pages times page size, plus the fill of the open page. For example, one flushed
        // page and 3616 buffered bytes give 16384 + 3616 = 20000.
        return ((long)currentPage * buffer.length) + bufferOffset;
    }

    @Override
    public void writeBytes(final byte b[], int offset, int length) throws IOException {
        while (length > 0) {
            // A full page is flushed only when another byte arrives, so after exactly 16384 bytes
            // the data still sits in the buffer as page 0.
            if (bufferOffset == buffer.length) {
                internalFlush();
            }

            final int amount = Math.min(buffer.length - bufferOffset, length);
            System.arraycopy(b, offset, buffer, bufferOffset, amount);
            bufferOffset += amount;
            offset += amount;
            length -= amount;
        }
    }

    @Override
    public void writeByte(final byte value) throws IOException {
        if (bufferOffset == buffer.length) {
            internalFlush();
        }

        buffer[bufferOffset] = value;
        ++bufferOffset;
    }

    private void internalFlush() throws IOException {
        byteBuffer.clear();
        // clear resets position and limit so the whole page array is written, at the byte offset
        // that matches the page index.
        channel.write(byteBuffer, (long)currentPage * buffer.length);
        if (pages.length == currentPage) {
            // The table grows by ten slots at a time.
            pages = Arrays.copyOf(pages, pages.length + 10);
        }
        // The buffer is reused for the next page, so a copy is what gets stored.
        pages[currentPage] = Arrays.copyOf(buffer, buffer.length);
        ++currentPage;
        bufferOffset = 0;
    }

    public byte[] getPage(final int pageId) {
        if (currentPage == pageId) {
            // The page being filled is returned as the live buffer, not as a copy.
            return buffer;
        } else {
            return pages[pageId];
        }
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws IOException {
        log.trace("Deleting Temporary File %s", path);
        try {
            raf.close();
        }
        finally {
            // Deletion is attempted even if closing the file throws; a failed delete is only
            // logged.
            if (!path.delete()) {
                log.warn(SearchEngineError.TEMP_FILE_ERROR, "Failed to delete temporary file '%s'", path);
            }
        }
    }
}
