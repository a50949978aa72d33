/*
 * Sends a Java object to an engine over HTTP/1.1 and reads back a serialized response, either
 * blocking in post or step by step through connect followed by repeated handleEvents calls. Both
 * paths feed incoming bytes into one shared buffer until the blank line that ends the header,
 * parse the status code and Content-Length, then keep exactly that many body bytes. The body is
 * deserialized, and a Throwable result or an unexpected status becomes an IOException. Parse state
 * is reset at the start of each request, so one instance handles one request at a time.
 */
package com.bradato.platform.engine;

import com.bradato.util.SerializationUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.SelectionKey;

/**
 * Client connection to manage java object serialization over HTTP.
 */
public final class ObjectRequest implements Closeable {
  /**
   * The bytes CR LF CR LF packed into one int, so a single comparison against the rolling trailer
   * detects the end of the header.
   */
  private static final int CRLFCRLF = ('\r' << 24) | ('\n' << 16) | ('\r' << 8) | '\n';

  private final EngineClient client;
  private final ChannelBuffer buffer = new ChannelBuffer();

  private EngineTransport con = null;
  /**
   * Stays -1 until Content-Length is parsed, which keeps the blocking read loop running while the
   * header is still arriving.
   */
  private int remaining = -1;
  private boolean header = false;
  /**
   * Holds the last four bytes read; shifting left by 8 pushes the oldest byte out of the int.
   */
  private int trailer = 0;
  private int status = 0;
  private String statusMessage = null;

  /**
   * @param client  Engine client
   */
  public ObjectRequest(final EngineClient client) {
    this.client = client;
  }

  /**
   * Returns whether the connection to the Engine is currently open.
   */
  public boolean isOpen() {
    return con != null;
  }

  /**
   * @param uri     Engine URL
   * @param request Request object
   * @return        Response object
   */
  public Object post(final URI uri, final Object request) throws Throwable {
    // Clears state left by any earlier request so leftover header flags or counts cannot leak into
    // this one.
    reset();
    EngineTransport c = client.connect(uri);

    try {
      c.configureBlocking(true);
      c.post(uri.getPath(), request);

      while (!c.isConnected()) {
        c.finishConnect();
      }

      do {
      } while (!c.flush());

      while (remaining != 0) {
        c.refill();

        while (!header && c.hasRemaining()) {
          final int b = c.readUnsignedByte();
          trailer = (trailer << 8) | b;
          buffer.write(b);

          if (trailer == CRLFCRLF) {
            parseResponse();
            // Drops the header bytes so the buffer ends up holding only the body.
            buffer.reset();
            header = true;
          }
        }

        while (remaining > 0 && c.hasRemaining()) {
          buffer.write(c.readUnsignedByte());
          --remaining;
        }
      }

      if (c.release()) {
        // If release succeeds we cannot close the connection.
        c = null;
      }

      return deserialize();
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  public EngineTransport connect(final URI uri, final Object request) throws IOException {
    // Any connection from an earlier request is closed before a new one replaces it.
    close();
    reset();
    con = client.connect(uri);
    con.post(uri.getPath(), request);
    return con;
  }

  /**
   * Returns null until the whole body has arrived, then the deserialized object; after that, con
   * is null and isOpen reports false.
   */
  public Object handleEvents(final SelectionKey key) throws IOException {
    con.handleEvents();

    while (!header && con.hasRemaining()) {
      final int b = con.readUnsignedByte();
      trailer = (trailer << 8) | b;
      buffer.write(b);

      if (trailer == CRLFCRLF) {
        parseResponse();
        buffer.reset();
        header = true;
      }
    }

    while (remaining > 0 && con.hasRemaining()) {
      buffer.write(con.readUnsignedByte());
      --remaining;
    }

    if (remaining == 0) {
      if (!con.release()) {
        con.close();
      }

      con = null;
      return deserialize();
    } else {
      return null;
    }
  }

  private void parseResponse() throws IOException {
    final String data = buffer.utf8ToString();
    int endPos = data.indexOf("\r\n");
    final String response = data.substring(0, endPos);

    if (!response.startsWith("HTTP/1.1 ")) {
      throw new IOException("HTTP/1.1 Status Line Expected");
    }

    // "HTTP/1.1 " is nine characters, so indexes 9 to 11 hold the code and the message starts
    // after the following space; "HTTP/1.1 500 Server Error" gives 500 and "Server Error".
    status = Integer.parseInt(response.substring(9, 12));
    statusMessage = response.substring(13);

    int startPos = endPos + 2;

    // Scans each CRLF-terminated header line; only an exact "Content-Length: " prefix sets the
    // body length.
    for (endPos = data.indexOf("\r\n", startPos); endPos != -1; endPos = data.indexOf("\r\n", startPos)) {
      final String line = data.substring(startPos, endPos);
      if (line.startsWith("Content-Length: ")) {
        remaining = Integer.parseInt(line.substring(16));
      }

      startPos = endPos + 2;
    }
  }

  private void reset() {
    header = false;
    remaining = -1;
    trailer = 0;
    status = 0;
    statusMessage = null;
    buffer.reset();
  }

  /**
   * Closes this connection.
   */
  @Override
  public void close() {
    if (con != null) {
      con.close();
      con = null;
    }
  }

  @SuppressWarnings("ThrowableInstanceNeverThrown")
  private Object deserialize() throws IOException {
    // A 500 is still read, because its body is expected to carry a serialized Throwable that is
    // then wrapped below.
    if (status != 200 && status != 500) {
      throw new IOException("HTTP " + status + ": " + statusMessage);
    }

    try {
      final Object result = SerializationUtils.newObjectInputStream(new ByteArrayInputStream(buffer.toByteArray())).readObject();

      if (result instanceof Throwable) {
        throw new IOException("HTTP " + status + ": " + statusMessage, (Throwable) result);
      }

      return result;
    } catch (final ClassNotFoundException cnfe) {
      throw new IOException("Class Not Found", cnfe);
    }
  }
}
