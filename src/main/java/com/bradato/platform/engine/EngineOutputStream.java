package com.bradato.platform.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// Output stream for engine responses; sends a fixed-length HTTP response if everything fits
// in one buffer, otherwise uses chunked transfer encoding.
public abstract class EngineOutputStream extends OutputStream{
    
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final byte[] TRAILER = "0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] HEX = "0123456789ABCDEF".getBytes(StandardCharsets.UTF_8);
    
    /**
     * Eight hex digits hold any chunk size up to 0xFFFFFFFF, far more than CONTENT_SIZE.
     */
    private final static int SIZE_LENGTH = 8;
    private final static int HEADER_LENGTH = SIZE_LENGTH + 2;
    private final static int FOOTER_LENGTH = 2;
    private final static int CONTENT_OFFSET = HEADER_LENGTH;
    /**
     * Each 16384-byte buffer keeps 10 bytes in front for the size line and 2 at the end for the
     * chunk's CRLF, leaving 16372 content bytes.
     */
    private final static int CONTENT_SIZE = BUFFER_SIZE - (HEADER_LENGTH + FOOTER_LENGTH);


    
    private final byte[] buffer = new byte[BUFFER_SIZE];
    
    private boolean needHeader = true;

    int count = 0;  // Count of bytes in "buffer" (next one to write into)
    
    public EngineOutputStream() {
        // The size bytes are filled in from flush, but we need to make sure we write
        // <return><newline> after them.
        buffer[SIZE_LENGTH + 0] = '\r';
        buffer[SIZE_LENGTH + 1] = '\n';
    }
        
    private void sendHeaderChunked(int code, String status) throws IOException {
        ChannelBuffer header = new ChannelBuffer();
        Writer writer = new OutputStreamWriter(header, StandardCharsets.UTF_8);
        writer.append("HTTP/1.1 ").append(Integer.toString(code)).append(" ").append(status).append("\r\n");          // Status
        writer.append("Transfer-Encoding: chunked\r\n");
        writer.write("\r\n");
        writer.flush();
        
        send(header.getByteBuffer());
    }

    private void sendHeaderFixed(int code, String status, int length) throws IOException {
        ChannelBuffer header = new ChannelBuffer();
        Writer writer = new OutputStreamWriter(header, StandardCharsets.UTF_8);
        writer.append("HTTP/1.1 ").append(Integer.toString(code)).append(" ").append(status).append("\r\n");          // Status
        writer.append("Content-Length: ").append(Integer.toString(length)).append("\r\n");
        writer.write("\r\n");
        writer.flush();
        
        send(header.getByteBuffer());
    }

    protected abstract void send(ByteBuffer bb) throws IOException;
    
    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {

        while (length > 0) {
            // The buffer is flushed exactly when it fills, so count stays below CONTENT_SIZE
            // between calls.
            int amt = Math.min(length, CONTENT_SIZE - count);
            System.arraycopy(bytes, offset, buffer, CONTENT_OFFSET + count, amt);
            count += amt;
            if (count == CONTENT_SIZE) {
                flush();
            }

            // And move up for the next length.
            offset += amt;
            length -= amt;
        }
    }

    @Override
    public void write(int b) throws IOException {
        buffer[CONTENT_OFFSET + count] = (byte)b;

        count += 1;
        if (count == CONTENT_SIZE) {
            flush();
        }
    }

    @Override
    public void flush() throws IOException {
        // The first flush with data commits the response to chunked mode. An empty flush sends
        // nothing, so a later close can still choose a fixed length.
        if (count != 0) {
            // Write the length in hex into the "SIZE_LENGTH" bytes.
            // We write it backwards, ending right before the "\r\n" that follows the size.
            
            if (needHeader) {
                sendHeaderChunked(200, "OK");
                needHeader = false;
            }
            

            // This starts at the end of the size area and moves back one byte per HEX digit written.
            int offset = SIZE_LENGTH;
            
            // We start this with the content plus "\r\n" twice: the line end after the size
            // and the line end after the chunk data.
            int chunkLength = count + 2 + 2;
            // For example, count 300 (0x12C) writes "12C" into buffer[5..7]. The chunk starts at
            // offset 5 with length 300+4+3 = 307.
            int c = count;
            while (c != 0) {
                offset--;
                buffer[offset] = HEX[c % 16];
                chunkLength++;

                c = c / 16;
            }
 
            // Note that count must be smaller, so there's room for the "\r\n" we write here.
            buffer[CONTENT_OFFSET + count + 0] = '\r';
            buffer[CONTENT_OFFSET + count + 1] = '\n';

            // Now actually write the buffer.  This starts where the HEX value for the size...
            send(ByteBuffer.wrap(buffer, offset, chunkLength));
            
            count = 0;
        }
    }

    @Override
    public void close() throws IOException {
        // Nothing was flushed yet, so the whole body is known and a Content-Length response is
        // sent without chunking. That length may be zero.
        if (needHeader) {
            sendHeaderFixed(200, "OK", count);
            send(ByteBuffer.wrap(buffer, CONTENT_OFFSET, count));
        }
        else {
            flush();
            // The zero-length chunk ends the chunked body.
            send(ByteBuffer.wrap(TRAILER));
        }
    }
}
