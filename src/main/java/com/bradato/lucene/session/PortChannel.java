/*
 * Wraps one engine transport for a single port, queuing outgoing frames in a byte buffer and
 * handing incoming frames to the session. The selector loop calls handleConnect, handleEvent and
 * handleShutdown. Each event first drains pending output into the transport, then parses as many
 * complete input frames as are buffered. Between events the output buffer stays in write mode, so
 * position zero means nothing is pending. Server ports share their SessionChannel's transport and
 * buffer and start established; client ports own a 65536-byte buffer and finish shutdown only
 * after output drains and the transport is released or closed.
 */
package com.bradato.lucene.session;

import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.platform.engine.EngineTransport;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.apache.lucene.util.BytesRef;

/**
 * A PortChannel is responsible for routing and receiving the traffic to a
 * single port ID.  It also maintains the field receiver required for
 * streaming back field data.
 */
final class PortChannel implements SelectChannel, Closeable {
    
    private static final int BUFFER_SIZE = 65536;
    
    private final EngineTransport transport;
    /**
     * Write mode between events, so position is the count of pending bytes; for server ports it is
     * the SessionChannel's own buffer, so both write into one queue.
     */
    private final ByteBuffer output;
    
    protected final BytesRef reuseBytesRef = new BytesRef();
    protected final int port;
    protected final int sessionId;
    protected ChannelReceiver receiver = null;
    protected int doc = 0;
    private boolean closed = false;
    
    protected final SessionFieldReceiver fields;
    
    private int bytesIn = 0;
    private int bytesOut = 0;
    
    /**
     * True if this is a client port.
     */
    protected final boolean client;
    /**
     * Server ports start true and client ports false; handleConnect keeps returning this flag
     * until it becomes true.
     */
    protected boolean established = false;
    /**
     * Set by processEvents on a SHUTDOWN frame; handleShutdown returns it for server ports.
     */
    private boolean shutdown = false;
    
    public PortChannel(final Selector selector, final SessionChannel channel, final int port, final int sessionId) throws IOException {
        this.fields = new SessionFieldReceiver(port);
        this.port = port;
        this.sessionId = sessionId;
        this.transport = channel.transport;
        this.output = channel.output;
        this.transport.register(selector, this);
        this.client = false;
        this.established = true;
    }
    
    public PortChannel(final Selector selector, final EngineTransport transport, final int port, final int sessionId) throws IOException {
        this.fields = new SessionFieldReceiver(port);
        this.port = port;
        this.sessionId = sessionId;
        this.transport = transport;
        this.output = ByteBuffer.allocate(BUFFER_SIZE);
        this.transport.register(selector, this);
        this.client = true;
    }
    
    public QueryExplain explain() {
        final QueryExplain explain = new QueryExplain();
        explain.add("port", Integer.toString(this.port));
        explain.addMemoryUsage("bytes-in", this.bytesIn);
        explain.addMemoryUsage("bytes-out", this.bytesOut);
        return (explain);
    }
    
    public boolean isClosed() {
        return (this.closed);
    }
    
    public boolean flushed() {
        /*
         * We can only flush if there is no pending output and the transport
         * is flushed.
         */
        return (this.output.position() == 0 && this.transport.flushed());
    }
    
    public ByteBuffer getOutputBuffer() {
        return (this.output);
    }
    
    public void resume() {
        this.transport.setWritable();
    }
    
    public boolean put(final FrameType frame) {
        try {
            // A relative put that lacks room throws BufferOverflowException without writing, so a
            // false result leaves the buffer unchanged for a retry after output drains.
            this.output.put(frame.encode());
            // Flags the transport writable so the next event drains the new bytes.
            this.transport.setWritable();
            return (true);
        } catch (BufferOverflowException overflow) {
            return (false);
        }
    }
    
    public boolean put(final ByteBuffer buffer) {
        try {
            this.output.put(buffer);
            this.transport.setWritable();
            return (true);
        } catch (BufferOverflowException overflow) {
            return (false);
        }
    }
    
    private void ensureOpen() throws ChannelClosedException {
        if (this.closed) {
            throw (new ChannelClosedException());
        }
    }
    
    @Override
    public boolean handleConnect(final Session session, final SelectionKey k) throws IOException {
        if (this.established) {
            return (false);
        }
        this.handleEvent(session, k);
        // handleEvent closes the channel on end of stream; that case surfaces here as
        // ChannelClosedException rather than a false return.
        this.ensureOpen();
        return (this.established);
    }
    
    @Override
    public boolean handleShutdown(final Session session, final SelectionKey k) {
        try {
            this.handleEvent(session, k);
            
            // Client ports keep returning false until no output is pending and the transport is
            // flushed.
            if (this.client) {
                if (this.output.position() == 0 && this.transport.flushed()) {
                    // A successful release hands the port back to the session, otherwise the
                    // transport is closed; both report true so the channel is dropped.
                    if (this.transport.release()) {
                        session.releaseClientPort(this.port);
                        return (true);
                    } else {
                        this.close();
                        return (true);
                    }
                }
                return (false);
            } else {
                return (this.shutdown);
            }
        } catch (IOException e) {
            // An I/O failure during shutdown closes the channel and reports it done.
            this.close();
            return (true);
        }
    }
    
    /**
     * Handle incoming and outgoing events on this channel.
     */
    @Override
    public void handleEvent(final Session session, final SelectionKey k) throws IOException {
        try {
            /*
             * Output any pending buffers.
             */
            this.output.flip();
            // flip exposes the pending bytes from position 0, and compact moves any unsent tail to
            // the front in write mode; with 100 pending and 60 written, position ends at 40.
            this.transport.handleEvents(this.output);
            this.output.compact();
            
            /*
             * Process input.
             */
            this.processEvents(session);
        } catch (EOFException overflow) {
            /*
             * Reading the input frame failed.  Probably the server went away
             * or there was a problem.
             */
            session.disconnect(this.port);
            // The EOFException is not rethrown; the session learns of the disconnect and isClosed
            // becomes true.
            this.close();
        } catch (IOException ex) {
            throw (ChannelException.valueOf("transport error", ex));
        }
    }
    
    public void processEvents(final Session session) throws IOException {
        /*
         * The input position is marked before parsing each frame so we can
         * reset and suspend if there isn't a complete frame yet.
         */
        while (this.transport.hasRemaining()) {
            // Marking before each frame lets a partial frame be rewound whole.
            this.transport.markInput();
            try {
                final FrameType frame = session.receiveFrame(this, this.transport.getInput());
                
                if (frame == FrameType.SHUTDOWN) {
                    // Input buffered after the SHUTDOWN frame is left unparsed.
                    this.transport.cancelKey();
                    session.releaseServerPort(this.port);
                    this.shutdown = true;
                    return;
                }
            } catch (BufferUnderflowException underflow) {
                // Rewinds to the start of the incomplete frame; the next handleEvent retries it
                // from there once more bytes arrive.
                this.transport.resetInput();
                return;
            }
        }
    }
    
    @Override
    public void close() {
        try {
            this.transport.close();
        } finally {
            // finally marks the channel closed even if closing the transport throws.
            this.closed = true;
        }
    }
    
    @Override
    public String toString() {
        return (String.format("Port[%d, output=%d], Transport[%s]", this.port, this.output.position(), this.transport));
    }
}
