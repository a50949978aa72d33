/*
 * Wraps a non-blocking socket channel to a remote engine, queuing outgoing HTTP-style requests and
 * exposing buffered incoming bytes through DataInput reads. Callers build a request with post or
 * sendRequest, which only enqueue header and body buffers; bytes leave through flush, write or
 * handleEvents once the channel is connected and writable. Incoming bytes arrive through refill,
 * which appends to the input buffer, and the read methods then decode values straight from it
 * without waiting for more. A transport holds at most one selection key at a time, and pooled
 * transports go back to their pool on release after a liveness probe.
 */
package com.bradato.platform.engine;

import com.bradato.lucene.util.Closeables;
import com.bradato.util.BradatoLogger;
import com.bradato.util.SerializationUtils;

import java.io.Closeable;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/**
 * Used internally to manage communication with a remote Bradato Engine.
 */
@SuppressWarnings("resource")
public class EngineTransport implements DataInput, Closeable {
  /** Protocol header name. */
  public static final String PROTOCOL_HEADER = "X-BradatoProtocol";

  /** The size of each buffer in this connection pool. */
  public static final int BUFFER_SIZE = 64 * 1024;

  private final String host;
  private final int port;

  /**
   * Set non-blocking at construction; configureBlocking may switch it, and register and isOpen
   * switch it back to non-blocking.
   */
  protected final SocketChannel channel;

  private boolean connected = false;

  /**
   * Outgoing buffers awaiting transmission occupy slots queueStart up to queueSize; send keeps
   * queueSize below queue.length so write can borrow the slot at queueSize for one extra buffer.
   */
  protected ByteBuffer[] queue = new ByteBuffer[10];
  protected int queueSize = 0;
  protected int queueStart = 0;

  protected long bytesOut = 0;
  protected long bytesIn = 0;

  /**
   * Pool this transport returns to on release; null for transports wrapping an existing channel,
   * which are therefore never pooled.
   */
  private final BlockingQueue<EngineTransport> pool;

  /**
   * Set once the transport has been offered into the pool, so repeated release calls don't offer
   * it twice.
   */
  protected volatile boolean released = false;
  protected volatile long lastActiveTime = 0;

  /**
   * Kept in read mode between refills: position is the next unread byte and limit the end of
   * received data.
   */
  protected ByteBuffer input;
  protected SelectionKey key = null;

  /**
   * Wraps an already open channel; host is left empty and port taken from the channel's remote
   * port, so Host headers built from it carry only that port.
   */
  protected EngineTransport(final SocketChannel channel) throws IOException {
    this.pool = null;
    this.host = "";
    this.port = channel.socket().getPort();

    this.channel = channel;
    this.channel.socket().setTcpNoDelay(true);
    this.channel.configureBlocking(false);
    this.connected = channel.isConnected();

    this.input = ByteBuffer.allocate(BUFFER_SIZE);
    // A zero limit makes the buffer read as empty, so the first refill's compact starts at
    // position zero with the full capacity free.
    this.input.limit(0);
  }

  protected EngineTransport(final BlockingQueue<EngineTransport> pool, final String host,
      final int port) throws IOException {
    this.pool = pool;
    this.host = host;
    this.port = port;

    this.channel = SocketChannel.open();
    this.channel.socket().setTcpNoDelay(true);
    this.channel.configureBlocking(false);
    // A non-blocking connect returns true only when the connection completes at once; otherwise
    // finishConnect must complete it later, typically after OP_CONNECT fires.
    this.connected = this.channel.connect(new InetSocketAddress(host, port));

    this.input = ByteBuffer.allocate(BUFFER_SIZE);
    this.input.limit(0);
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * @return Number of bytes sent.
   */
  public long getBytesOut() {
    return bytesOut;
  }

  /**
   * @return Number of bytes read.
   */
  public long getBytesIn() {
    return bytesIn;
  }

  /**
   * Caches success so the channel is not asked again; channel.finishConnect returns false while
   * the connect is still pending and throws if it failed.
   */
  @SuppressWarnings("ProtectedMember")
  public boolean finishConnect() throws IOException {
    if (!this.connected) {
      this.connected = channel.finishConnect();
    }
    return this.connected;
  }

  /**
   * The interest set follows current state: read always, connect while unconnected, and write
   * while queued data remains, so an unconnected transport with a queued post registers for read,
   * connect and write. Throws while a key is already held; cancelKey clears it first.
   */
  public void register(final Selector selector, final Object attach) throws IOException {
    if (key == null) {
      channel.configureBlocking(false);

      int ops = SelectionKey.OP_READ;

      if (!connected) {
        ops |= SelectionKey.OP_CONNECT;
      }

      if (!flushed()) {
        ops |= SelectionKey.OP_WRITE;
      }

      key = channel.register(selector, ops, attach);
    } else {
      throw new IllegalStateException("Selection key already registered");
    }
  }

  /**
   * No-op until registered; register itself adds write interest for data queued beforehand.
   */
  public void setWritable() {
    if (key != null) {
      key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
    }
  }

  public void cancelKey() {
    if (key != null) {
      try {
        key.cancel();
      } catch (final CancelledKeyException cke) {
        // key is already cancelled
      }

      // Clearing the key lets register be called again and turns setWritable into a no-op.
      key = null;
    }
  }

  /**
   * Probes liveness by reading whatever is pending without blocking: end of stream or an I/O error
   * reports closed, while zero or more received bytes report open and stay buffered in input.
   */
  protected boolean isOpen() {
    try {
      channel.configureBlocking(false);
      refill();
      return true;
    } catch (final EOFException eof) {
      return false;
    } catch (final IOException ioe) {
      BradatoLogger.getLogger(EngineClient.class).debug(ioe,
          "IOError while checking for readable: %s", ioe.getMessage());
      return false;
    }
  }

  /**
   * Only counters and queue positions are cleared; input keeps any unread bytes.
   */
  public void reset() {
    bytesIn = 0;
    bytesOut = 0;
    queueSize = 0;
    queueStart = 0;
  }

  public void configureBlocking(final boolean value) throws IOException {
    channel.configureBlocking(value);
  }

  /**
   * Hook for subclasses; returning null leaves the Authorization header out of every request built
   * here.
   */
  protected String getAuthorization() {
    return null;
  }

  private void addAuthorization(final Writer writer) throws IOException {
    final String auth = getAuthorization();

    if (auth != null) {
      writer.append("Authorization: ").append(auth).append("\r\n");
    }
  }

  /**
   * Serializes the request first so the body size is known for Content-Length; header is queued
   * before content so it goes out first, and nothing is written until a flush or write. A null
   * request gives Content-Length 0 and no body buffer, since send ignores empty buffers.
   */
  public void post(final String path, final Object request) throws IOException {

    final ChannelBuffer content = new ChannelBuffer();

    if (request != null) {
      final ObjectOutputStream out = new ObjectOutputStream(content);
      out.writeObject(request);
    }

    final ChannelBuffer header = new ChannelBuffer();
    final Writer writer = new OutputStreamWriter(header, StandardCharsets.UTF_8);

    writer.append("POST ").append(path).append(" HTTP/1.1\r\n");
    writer.append("Host: ").append(host).append(':').append(Integer.toString(port)).append("\r\n");
    addAuthorization(writer);
    writer.append("Content-Length: ").append(Integer.toString(content.size())).append("\r\n");
    writer.write("\r\n");
    writer.flush();

    send(header);
    send(content);
  }

  /**
   * Builds a CONNECT request whose target is the URI's raw path plus raw query, followed by Host,
   * optional Authorization, the protocol header when given, and a blank line; the bytes are
   * returned, not queued.
   */
  public ChannelBuffer getRequest(final URI uri, final String protocol) throws IOException {
    final ChannelBuffer bytes = new ChannelBuffer();
    final Writer writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);

    writer.append("CONNECT ").append(uri.getRawPath());

    if (uri.getRawQuery() != null) {
      writer.append('?').append(uri.getRawQuery());
    }

    writer.write(" HTTP/1.1\r\n");
    writer.append("Host: ").append(host).append(':').append(Integer.toString(port)).append("\r\n");
    addAuthorization(writer);

    if (protocol != null) {
      writer.append(PROTOCOL_HEADER).append(": ").append(protocol).append("\r\n");
    }

    writer.write("\r\n");
    writer.flush();

    return bytes;
  }

  public void sendRequest(final URI uri, final String protocol) throws IOException {
    send(getRequest(uri, protocol));
  }

  public void send(final ChannelBuffer buf) {
    if (buf.size() != 0) {
      send(buf.getByteBuffer());
    }
  }

  /**
   * Appends to the queue and requests write readiness from the selector; buffers with no remaining
   * bytes are dropped.
   */
  public void send(final ByteBuffer buf) {
    if (buf.hasRemaining()) {
      setWritable();

      // An empty queue restarts at slot zero so drained slots are reused.
      if (queueStart == queueSize) {
        queue[0] = buf;
        queueStart = 0;
        queueSize = 1;
      } else {
        queue[queueSize] = buf;
        queueSize++;

        // Keeps a free slot at queueSize: with length 10 and queueStart 3, filling slot 9 shifts
        // the seven live buffers down to slots 0 to 6; with queueStart 0 the array grows by five
        // instead.
        if (queueSize == queue.length) {
          if (queueStart > 0) {
            for (int i = queueStart; i < queueSize; i++) {
              queue[i - queueStart] = queue[i];
            }

            queueSize -= queueStart;
            queueStart = 0;
          } else {
            queue = Arrays.copyOf(queue, queue.length + 5);
          }
        }
      }
    }
  }

  public final void markInput() {
    input.mark();
  }

  /**
   * Throws InvalidMarkException when no mark is set, including after a refill, because compact
   * discards the mark.
   */
  public final void resetInput() {
    input.reset();
  }

  public final ByteBuffer getInput() {
    return input;
  }

  public final int remaining() {
    return input.remaining();
  }

  public final boolean hasRemaining() {
    return input.hasRemaining();
  }

  /**
   * Each DataInput read decodes from input in the buffer's byte order (big-endian unless changed)
   * and throws BufferUnderflowException when too few bytes are buffered; callers refill first.
   */
  @Override
  public final boolean readBoolean() {
    return readUnsignedByte() != 0;
  }

  @Override
  public final byte readByte() {
    return input.get();
  }

  @Override
  public final int readUnsignedByte() {
    return input.get() & 0xFF;
  }

  @Override
  public final char readChar() {
    return input.getChar();
  }

  @Override
  public final short readShort() {
    return input.getShort();
  }

  @Override
  public final int readUnsignedShort() {
    // Masking widens the signed short: a stored -1 returns 65535.
    return input.getShort() & 0xFFFF;
  }

  @Override
  public final int readInt() {
    return input.getInt();
  }

  @Override
  public final long readLong() {
    return input.getLong();
  }

  @Override
  public final float readFloat() {
    return input.getFloat();
  }

  @Override
  public final double readDouble() {
    return input.getDouble();
  }

  @Override
  public final void readFully(final byte[] b) {
    input.get(b);
  }

  @Override
  public final void readFully(final byte[] b, final int off, final int len) {
    input.get(b, off, len);
  }

  public final void readFully(final ChannelBuffer dest, final int len) {
    dest.write(input, len);
  }

  @Override
  public final String readUTF() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String readLine() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final int skipBytes(final int n) {
    throw new UnsupportedOperationException();
  }

  public final char readCharUTF() throws IOException {
    return SerializationUtils.readCharUTF(this);
  }

  public final int readZInt() throws IOException {
    return SerializationUtils.readZInt(this);
  }

  /**
   * Compact moves unread bytes to the front, the read appends what the channel has, and flip
   * restores read mode over old plus new bytes; a full buffer reads nothing more, and end of
   * stream throws EOFException.
   */
  public final void refill() throws IOException {
    input.compact();
    read(input);
    input.flip();
  }

  public boolean flushed() {
    return queueStart == queueSize;
  }

  /**
   * Handles one selector wake-up: completes a pending connect, writes queued buffers followed by
   * output, then reads. Write interest stays on until both the queue and output are empty.
   * Requires a registered key.
   */
  public void handleEvents(final ByteBuffer output) throws IOException {
    if (key.isValid()) {
      if (key.isConnectable() && finishConnect()) {
        if (flushed() && output.remaining() == 0) {
          key.interestOps(SelectionKey.OP_READ);
        } else {
          key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
      }

      if (key.isWritable()) {
        write(output);

        if (flushed() && output.remaining() == 0) {
          key.interestOps(SelectionKey.OP_READ);
        }
      }

      if (key.isReadable()) {
        refill();
      }
    }
  }

  /**
   * Like the variant taking output, but with nothing extra to send; write interest is dropped once
   * flush empties the queue.
   */
  public void handleEvents() throws IOException {
    if (key.isValid()) {
      if (key.isConnectable() && finishConnect()) {
        if (flushed()) {
          key.interestOps(SelectionKey.OP_READ);
        } else {
          key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
      }

      if (key.isWritable()) {
        if (flush()) {
          key.interestOps(SelectionKey.OP_READ);
        }
      }

      if (key.isReadable()) {
        refill();
      }
    }
  }

  /**
   * Gathers all queued buffers into one write, then frees fully sent buffers from the front; a
   * partly sent buffer stays at queueStart for the next call. Returns true when nothing remains.
   */
  public final boolean flush() throws IOException {
    write(queue, queueStart, queueSize - queueStart);

    while (queueStart < queueSize && queue[queueStart].remaining() == 0) {
      queue[queueStart] = null;
      queueStart++;
    }

    return flushed();
  }

  /**
   * Borrows the spare slot at queueSize so buf goes out after the queued buffers in the same
   * gathering write, keeping order; the slot is cleared again, so buf is never kept and any unsent
   * part stays in the caller's buffer.
   */
  public final void write(final ByteBuffer buf) throws IOException {
    queue[queueSize] = buf;
    write(queue, queueStart, queueSize - queueStart + 1);
    queue[queueSize] = null;

    while (queueStart < queueSize && queue[queueStart].remaining() == 0) {
      queue[queueStart] = null;
      queueStart++;
    }
  }

  /**
   * Counts bytes received; end of stream becomes EOFException rather than a -1 result.
   */
  protected void read(final ByteBuffer buf) throws IOException {
    final int read = channel.read(buf);

    if (read == -1) {
      throw new EOFException();
    } else {
      bytesIn += read;
    }
  }

  /**
   * A single buffer uses the plain write and is skipped when empty; bytesOut adds whatever the
   * channel accepted, which may be less than requested.
   */
  protected void write(final ByteBuffer[] bufs, final int offset, final int len) throws IOException {
    if (len == 0) {
      return;
    } else if (len > 1) {
      bytesOut += channel.write(bufs, offset, len);
    } else if (bufs[offset].hasRemaining()) {
      bytesOut += channel.write(bufs[offset]);
    }
  }

  /**
   * Only transports built with a pool are returned: the key is cancelled, counters and queue
   * cleared, the channel probed, the idle time stamped, and released set on a successful offer.
   * Returns false when the channel is closed, the pool refuses, or there is no pool, and true if
   * released now or earlier.
   */
  public boolean release() {
    cancelKey();

    if (!released && pool != null) {
      reset();

      if (isOpen()) {
        lastActiveTime = System.currentTimeMillis();

        if (pool.offer(this)) {
          released = true;
          return true;
        }
      }
    }

    return released;
  }

  /**
   * Produces, for example, "async, interest=rw, ready=r, input=0, queueBytes=12", or begins with
   * "sync" when no valid key is held.
   */
  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();

    if (key != null && key.isValid()) {
      buffer.append("async");
      buffer.append(", interest=").append(getOps(key.interestOps()));
      buffer.append(", ready=").append(getOps(key.readyOps()));
    } else {
      buffer.append("sync");
    }

    buffer.append(", input=").append(input.remaining());

    long bufferSize = 0;

    for (int i = queueStart; i < queueSize; i++) {
      bufferSize += queue[i].remaining();
    }

    buffer.append(", queueBytes=").append(bufferSize);
    return buffer.toString();
  }

  /**
   * Letters appear in the fixed order a, c, r, w for accept, connect, read and write.
   */
  private static String getOps(final int ops) {
    final StringBuilder buffer = new StringBuilder(4);

    if ((ops & SelectionKey.OP_ACCEPT) != 0) {
      buffer.append('a');
    }

    if ((ops & SelectionKey.OP_CONNECT) != 0) {
      buffer.append('c');
    }

    if ((ops & SelectionKey.OP_READ) != 0) {
      buffer.append('r');
    }

    if ((ops & SelectionKey.OP_WRITE) != 0) {
      buffer.append('w');
    }

    return buffer.toString();
  }

  /**
   * Closes the channel even if cancelling the key throws.
   */
  @Override
  public void close() {
    try {
      cancelKey();
    } finally {
      Closeables.close(channel);
    }
  }
}
