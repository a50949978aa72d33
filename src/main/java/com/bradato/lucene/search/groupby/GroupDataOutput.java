/*
 * Buffers bytes written through the Lucene DataOutput API and passes them to the session in chunks
 * of at most 8192 bytes, each tagged with the current port. Callers set the port before writing
 * that port's bytes, and call flush at the end so the last partial chunk is sent.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.session.Session;

import java.io.IOException;

import org.apache.lucene.store.DataOutput;

public final class GroupDataOutput extends DataOutput {

    private final byte[] buffer;   
    private final Session session;
    private int currentPort;
    private int bufferSize;
    
    public GroupDataOutput(Session session) {   
        buffer = new byte[8192];
        bufferSize = 0;
        currentPort = -1;
        this.session = session;
    }
    
    /**
     * Changing port first sends what was buffered for the previous port, so a chunk never mixes
     * two ports.
     */
    public void setPort(int port) throws IOException {
        if (currentPort != port) {
            flush();
        }
        currentPort = port;
    }

    public void writeBytes(byte[] b, int ofs, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            writeByte(b[ofs + i]);
        }
    }

    public void writeByte(byte b) throws IOException {
        // A full buffer is sent before the byte is stored: 20000 bytes go out as two 8192-byte
        // chunks, leaving 3616 until the next flush.
        if (bufferSize == buffer.length) {
            flush();
        }
        buffer[bufferSize] = b;
        bufferSize++;
    }

    public void flush() throws IOException {
        // An empty buffer sends nothing, so the first setPort and repeated flushes have no effect.
        if (bufferSize > 0) {
            session.sendGroupData(currentPort, buffer, bufferSize);
            bufferSize = 0;
        }
    }
}
