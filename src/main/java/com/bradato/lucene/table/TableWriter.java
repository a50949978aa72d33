package com.bradato.lucene.table;

import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.store.TempFile;
import com.bradato.lucene.util.resources.Resources;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.store.DataOutput;
import org.apache.lucene.store.IndexInput;

/**
 * An API to capture a collection of (some less than 'n') rows within a table.
 * 
 * Each row can be used to capture a document, and the columns within the 
 * row can be thought of as the field values of the document.
 * 
 */
public final class TableWriter extends DataOutput implements Closeable {
    
    private final static int VINT_MASK = 0xFFFFFF80;
    private final TempFile fp; // Internal media which might spill to disk
    private final TableSchema schema = new TableSchema(); // Simple column map and name lookup
    /**
     * Each port has its own row so rows for different ports can be filled independently, but they
     * all flush into this one output.
     */
    private final TableRow[] buffers; // One row per portId
    private int rowCount = 0;

    
    private final byte[] memoryBuffer;
    private int cursor = 0;
    private float totalScore = 0f;
    
    public TableWriter(Resources resources, TempDirectory tempDirectory, int portCount, int bufferSize) {
        this.memoryBuffer = resources.newByteArray(bufferSize);
        this.fp = new TempFile(tempDirectory);
        this.buffers = new TableRow[portCount];
        for(int i=0; i < buffers.length; i++) {
            this.buffers[i] = new TableRow(schema, i);
        }
    }
    
    public float totalScore() {
        return totalScore;
    }
    
    public int fieldCount() {
        return schema.fieldCount;
    }

    public int rows() {
        return rowCount;
    }

    public FieldReceiver getReceiver(int port) {
        return buffers[port];
    }
    
    /**
     * Score is added to the total on start, whether or not the row is later flushed.
     */
    public FieldReceiver startChild(int port, int doc, float score) {
        totalScore += score;
        return buffers[port].startDoc(doc, score);
    }

    public void flushChild(int port) throws IOException {
        // Flush the row to the buffer
        buffers[port].flush(this);
        rowCount++;
    }
    
    /**
     * If anything spilled to the temp file the reader streams from disk using the memory buffer as
     * its window; otherwise all rows are still in the memory buffer.
     */
    public TempTable flush() throws IOException {
        if(fp.flush()) {
            IndexInput input = fp.open();
            return new TableReader(schema, rowCount, new DiskInput(input, memoryBuffer));
        }
        else {
            return new TableReader(schema, rowCount, new MemoryInput(memoryBuffer));
        }
    }

    
    @Override
    public void writeByte(byte value) throws IOException {
        // The buffer is flushed only when full and a new byte arrives, so a full buffer stays in
        // memory until more data is written.
        if(cursor == memoryBuffer.length) {
            flushSegment();
        }
        memoryBuffer[cursor] = value;
        cursor++;
    }
    
    @Override
    public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
        // Fills the remaining space, spills the full buffer, and repeats until the rest fits. E.g.
        // with 1024 bytes, cursor at 1000 and 100 to write: 24 are copied, the buffer spills, then
        // 76 go in at cursor 0.
        while(memoryBuffer.length - cursor < length) {
            int amount = memoryBuffer.length - cursor;
            System.arraycopy(bytes, offset, memoryBuffer, cursor, amount);
            offset += amount;
            length -= amount;
            flushSegment();
        }
        System.arraycopy(bytes, offset, memoryBuffer, cursor, length);
        cursor += length;
    }

    /**
     * Always writes the whole buffer, so every spilled segment is exactly the buffer size.
     */
    private void flushSegment() throws IOException {
        cursor = 0;
        fp.create().writeBytes(memoryBuffer, 0, memoryBuffer.length);
    }
    


    @Override
    public void close() {
        fp.close();
    }
    
    
}
