/*
 * Reads and writes the framed binary protocol of one engine connection, serving as DataInput over
 * the request's input buffer and DataOutput over a 64 KiB output buffer it owns. Each inbound
 * message starts with a one-byte frame type. nextRequest uses that byte to pick a parser, and the
 * parser pulls its fields through the readX methods, which refill input from the transport until
 * enough bytes are present. Outgoing bytes are staged in output, which is left in put mode between
 * calls and is flipped, written and compacted whenever room runs out or flush is called. Objects
 * and search documents are serialized into a scratch buffer first, so their byte length can be
 * written before them. getOutputStream moves writing onto the session's selector, whose events
 * drain output through AsyncOutputStream.handleEvent.
 */
package com.bradato.lucene.session;

import com.bradato.client.streaming.SearchDocumentSerializer;
import com.bradato.platform.engine.ChannelBuffer;
import com.bradato.platform.engine.EngineRequest;
import com.bradato.platform.engine.EngineTransport;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;

public final class SessionChannel implements DataInput, DataOutput, Closeable {
    private static final XMLSerializer serializer = XMLSerializer.getInstance();
    private static final BradatoLogger log = BradatoLogger.getLogger(SessionChannel.class);

    /**
     * One serializer per channel, used only by write(SearchDocument).
     */
    private final SearchDocumentSerializer docSerializer = new SearchDocumentSerializer();

    protected final EngineTransport transport;
    /**
     * Staging area for outgoing bytes. Between calls its position equals the number of bytes not
     * yet handed to the transport.
     */
    protected final ByteBuffer output;
    /**
     * Taken from the request rather than allocated. Reads consume from its position, and refill()
     * runs whenever fewer bytes remain than the next read needs.
     */
    protected final ByteBuffer input;

    /**
     * Scratch buffer shared by write(Object) and write(SearchDocument); each of them resets it
     * before serializing.
     */
    private final ChannelBuffer objectBuffer = new ChannelBuffer();

    public SessionChannel(EngineRequest request) throws IOException {
        transport = request.getTransport();
        input = request.getInput();
        // Fixed 64 KiB capacity. Larger payloads pass through in pieces; see write(byte[], int,
        // int).
        output = ByteBuffer.allocate(65536);
        // Starts blocking. release() switches to non-blocking, and AsyncOutputStream.close()
        // switches back.
        transport.configureBlocking(true);
    }

    /**
     * Creating the stream registers the transport with the session's selector, so later writes on
     * it are driven by selection events.
     */
    public OutputStream getOutputStream(Session session) throws IOException {
        return new AsyncOutputStream(session);
    }

    /**
     * Blocks in refill until the frame byte arrives. It yields a SessionConnection, a deserialized
     * object, a SessionQueryRequest, a SessionSearchRequest or a DocumentRequest; any other frame
     * type throws ChannelException.
     */
    public Object nextRequest() throws IOException {
        FrameType frame = this.readFrameType();

        switch(frame) {
            case CLAUSE_CONNECTION: return this.parseConnection();
            case OBJECT: return this.parseObject();
            case SESSION_QUERY_REQUEST: return this.parseMessage(new SessionQueryRequest());
            case SESSION_SEARCH_REQUEST: return this.parseMessage(new SessionSearchRequest());
            case DOCUMENT_REQUEST: return this.parseDocumentRequest();
            default: throw new ChannelException("Unexpected Frame: " + frame);
        }
    }

    protected SessionConnection parseConnection() throws IOException {
        // Reads the port, then the session id, matching the order SessionConnection.put writes
        // after its frame byte.
        return new SessionConnection(this.readInt(), this.readInt());
    }

    /**
     * The message decodes its own fields through this channel. An IOException is rewrapped with
     * the class name, e.g. "Failed To Receive SessionSearchRequest".
     */
    protected <T extends SessionMessage> T parseMessage(T message) throws IOException {
        try {
            message.readExternal(this);
            return message;
        } catch (IOException ex) {
            throw ChannelException.valueOf("Failed To Receive " + message.getClass().getSimpleName(), ex);
        }
    }

    /**
     * Layout is an int count followed by that many int ids. For example, ints 2, 7, 9 give a
     * request holding 7 and 9.
     */
    protected DocumentRequest parseDocumentRequest() throws IOException {
        int size = this.readInt();
        DocumentRequest request = new DocumentRequest(size);

        for(int i = 0; i < size; i++) {
            request.add(this.readInt());
        }

        return request;
    }

    /**
     * The payload is length-prefixed, and SessionInputStream reports end of stream after exactly
     * that many bytes. A missing class during deserialization becomes a ChannelException.
     */
    private Object parseObject() throws IOException {
        try {
            return serializer.deserialize(new SessionInputStream(this.readInt()));
        } catch (ClassNotFoundException ex) {
            throw ChannelException.valueOf("Deserialization Error", ex);
        }
    }

    /**
     * Returns the output position, i.e. how many bytes are staged, not how much room is free.
     */
    public int remaining() {
        return this.output.position();
    }

    public void write(FrameType frame) throws IOException {
        // flush(1) guarantees room for the single frame byte before the put.
        this.flush(1).put(frame.encode());
    }

    public FrameType readFrameType() throws IOException {
        // refill(1) waits for one byte; at end of stream this throws ChannelClosedException.
        return FrameType.decode(this.refill(1).get());
    }

    // DataInput

    @Override public byte   readByte()        throws IOException { return this.refill(1).get(); }
    /**
     * Masks off sign extension: byte -1 becomes 255.
     */
    @Override public int    readUnsignedByte()throws IOException { return this.readByte() & 0xFF; }
    @Override public boolean readBoolean()    throws IOException { return this.readUnsignedByte() != 0; }

    /**
     * Each multi-byte read first calls refill with its full width, so the ByteBuffer getter never
     * underflows partway through a value.
     */
    @Override public char   readChar()        throws IOException { return this.refill(2).getChar(); }

    @Override public short  readShort()       throws IOException { return this.refill(2).getShort(); }
    @Override public int    readUnsignedShort() throws IOException { return this.readShort() & 0xFFFF; }

    @Override public int    readInt()         throws IOException { return this.refill(4).getInt(); }
    @Override public float  readFloat()       throws IOException { return this.refill(4).getFloat(); }

    @Override public long   readLong()        throws IOException { return this.refill(8).getLong(); }
    @Override public double readDouble()      throws IOException { return this.refill(8).getDouble(); }

    /**
     * These three DataInput methods throw UnsupportedOperationException, so message formats cannot
     * use them.
     */
    @Override public String readUTF()  throws IOException { throw new UnsupportedOperationException(); }
    @Override public String readLine() throws IOException { throw new UnsupportedOperationException(); }
    @Override public int    skipBytes(int n) { throw new UnsupportedOperationException(); }

    @Override public void readFully(byte[] value)                         throws IOException { this.readFully(value, 0, value.length); }
    /**
     * Copies one byte at a time through readByte, each call refilling as needed, so a length
     * larger than the input buffer still completes.
     */
    @Override public void readFully(byte[] value, int offset, int length) throws IOException {
        for(int i = 0; i < length; i++) {
            value[offset + i] = this.readByte();
        }
    }

    // DataOutput

    @Override public void write(byte[] value)                            throws IOException { this.write(value, 0, value.length); }
    /**
     * Copies as much as fits, drains output when it is full, then continues. Example: with 65000
     * bytes staged, writing 1000 copies 536, flushes, then copies the remaining 464.
     */
    @Override public void write(byte[] value, final int offset, int length) throws IOException {
        int location = offset;

        while(length > 0) {
            final int amount = Math.min(length, this.output.remaining());

            // Zero means output is full (the loop guarantees length > 0), so it is drained to the
            // transport and compacted before copying more.
            if (amount == 0) {
                this.output.flip();
                this.internalFlush();
                this.output.compact();
            } else {
                this.output.put(value, location, amount);

                location += amount;
                length -= amount;
            }
        }
    }

    @Override public void write(int value)                throws IOException {  this.writeByte(value); }
    /**
     * Each fixed-width write calls flush(n) first, so the put always has room.
     */
    @Override public void writeByte(int value)            throws IOException {  this.flush(1).put((byte) value); }
    @Override public void writeBoolean(boolean value)     throws IOException {  this.writeByte(value ? 1 : 0); }

    @Override public void writeChar(int value)            throws IOException {  this.flush(2).putChar((char) value); }

    @Override public void writeShort(int value)           throws IOException {  this.flush(2).putShort((short) value); }

    @Override public void writeInt(int value)             throws IOException {  this.flush(4).putInt(value); }
    @Override public void writeFloat(float value)         throws IOException {  this.flush(4).putFloat(value); }

    @Override public void writeDouble(double value)       throws IOException {  this.flush(8).putDouble(value); }
    @Override public void writeLong(long value)           throws IOException {  this.flush(8).putLong(value); }

    @Override public void writeUTF(String value)          throws IOException {  throw new UnsupportedOperationException(); }

    @Override public void writeBytes(String value)        throws IOException {
        // writeByte's cast keeps only the low 8 bits of each char. For example, 'é' (0xE9) stays
        // 0xE9, while '€' (0x20AC) becomes 0xAC.
        for(int i = 0; i < value.length(); i++) this.writeByte(value.charAt(i));
    }

    @Override public void writeChars(String value)        throws IOException {
        // Two bytes per char, through writeChar.
        for(int i = 0; i < value.length(); i++) this.writeChar(value.charAt(i));
    }

    /**
     * Serializes first so the size is known. The frame is an OBJECT byte, an int length, then the
     * bytes, which is the layout parseObject reads.
     */
    public void write(Object object) throws IOException {
        try {
            this.objectBuffer.reset();
            serializer.serialize(object, this.objectBuffer, true);
            this.write(FrameType.OBJECT);
            this.writeInt(this.objectBuffer.size());
            this.objectBuffer.writeTo(this);
        } catch (ChannelException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ChannelException.valueOf("write error", ex);
        }
    }

    /**
     * Same layout as write(Object), but with a RESPONSE_DOCUMENT frame byte and the document
     * serializer.
     */
    public void write(SearchDocument doc) throws IOException {
        try {
            this.objectBuffer.reset();
            this.docSerializer.write(this.objectBuffer, doc);
            this.write(FrameType.RESPONSE_DOCUMENT);
            this.writeInt(this.objectBuffer.size());
            this.objectBuffer.writeTo(this);
        } catch (ChannelException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ChannelException.valueOf("write error", ex);
        }
    }

    /**
     * Bounded view of the next length bytes of an OBJECT frame. It reads from the transport
     * directly and refills it through the outer refill().
     */
    private class SessionInputStream extends InputStream {
        private int length;

        public SessionInputStream(int length) {
            this.length = length;
        }

        @Override
        public int read() throws IOException {
            // Once the announced length is consumed it returns end of stream, so the deserializer
            // cannot read into the next frame.
            if (this.length == 0) {
                return -1;
            }

            // Refills until the transport holds a byte. End of stream here becomes -1 rather than
            // an exception.
            while (!SessionChannel.this.transport.hasRemaining()) {
                try {
                    refill();
                } catch (EOFException ex) {
                    return -1;
                }
            }

            this.length -= 1;
            return SessionChannel.this.transport.readUnsignedByte();
        }
    }

    /**
     * OutputStream that stages bytes in the channel's output buffer, and serves as the selector
     * handler whose handleEvent passes those bytes to the transport.
     */
    private class AsyncOutputStream extends OutputStream implements SelectChannel {
        private final Session session;

        public AsyncOutputStream(Session session) throws IOException {
            // Passes this stream as the handler for the transport's selection events.
            SessionChannel.this.transport.register(session.getSelector(), this);
            this.session = session;
        }

        @Override
        public boolean handleConnect(Session session, SelectionKey key) throws IOException {
            return false;
        }

        @Override
        public boolean handleShutdown(Session session, SelectionKey key) {
            return false;
        }

        @Override
        public void handleEvent(Session session, SelectionKey key) throws IOException {
            try {
                SessionChannel.this.output.flip();
                SessionChannel.this.transport.handleEvents(SessionChannel.this.output);
                SessionChannel.this.output.compact();
            } catch (IOException ex) {
                throw ChannelException.valueOf("transport error", ex);
            }
        }

        @Override
        public void write(int value) throws IOException {
            // While output is full, it marks the transport writable and runs a select so
            // handleEvent can drain it; then it stores the byte.
            while (!SessionChannel.this.output.hasRemaining()) {
                this.internalFlush();
            }

            SessionChannel.this.output.put((byte) value);
        }

        @Override
        public void flush() throws IOException {
            // Finishes only when nothing is staged and the transport reports flushed.
            while (SessionChannel.this.output.position() != 0 || !SessionChannel.this.transport.flushed()) {
                this.internalFlush();
            }
        }

        /**
         * Performs no write itself; it requests write readiness and runs one select pass of the
         * session.
         */
        private void internalFlush() throws IOException {
            SessionChannel.this.transport.setWritable();
            this.session.select();
         }

        @Override
        public void close() throws IOException {
            try {
                try {
                    this.flush();
                } finally {
                    SessionChannel.this.transport.cancelKey();
                    SessionChannel.this.transport.configureBlocking(true);
                }
            } catch (ClosedChannelException ex) {
                // the channel is already closed
            }
        }
    }

    /**
     * Refills until at least amount bytes are readable; e.g. a readInt with 2 bytes left keeps
     * refilling until 4 are there. End of stream becomes ChannelClosedException.
     */
    private ByteBuffer refill(int amount) throws IOException {
        while (this.input.remaining() < amount) {
            try {
                this.refill();
            } catch (EOFException ex) {
                throw new ChannelClosedException();
            }
        }

        return this.input;
    }

    /**
     * Writes until no bytes remain and the transport is flushed, then compacts back to put mode,
     * leaving the position at 0.
     */
    public void flush() throws IOException {
        this.output.flip();
        while(this.output.hasRemaining() || !this.transport.flushed()) {
            this.internalFlush();
        }
        this.output.compact();
    }

    /**
     * Drains only when fewer than amount bytes are free. For example, with 3 bytes free, writeLong
     * needing 8 triggers a drain.
     */
    private ByteBuffer flush(int amount) throws IOException {
        while (this.output.remaining() < amount) {
            this.output.flip();
            this.internalFlush();
            this.output.compact();
        }

        return this.output;
    }

    /**
     * Any transport write failure is rethrown as a ChannelException "write error".
     */
    private void internalFlush() throws IOException {
        try {
            this.transport.write(this.output);
        } catch (IOException ex) {
            throw ChannelException.valueOf("write error", ex);
        }
    }

    /**
     * EOFException is rethrown unchanged so refill(int) and SessionInputStream can recognize end
     * of stream; other failures become "read error".
     */
    private void refill() throws IOException {
        try {
            this.transport.refill();
        } catch (EOFException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ChannelException.valueOf("read error", ex);
        }
    }

    /**
     * Puts the transport in non-blocking mode.
     */
    public void release() throws IOException {
        try {
            this.transport.configureBlocking(false);
        } catch (ClosedChannelException ex) {
            // ignore this exception, it is thrown when the channel is already closed
        }
    }

    @Override
    public void close() throws IOException {
        this.transport.close();
    }

    @Override
    public String toString() {
        return String.format("Transport[%s]", this.transport);
    }

}
