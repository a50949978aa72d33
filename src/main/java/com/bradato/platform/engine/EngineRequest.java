/*
 * Reads one request at a time from an EngineTransport and writes the matching response back over
 * it. read() collects bytes until the blank line that ends the headers. parse() then pulls out the
 * protocol, body length, authorization, method, path and query parameters. readRequest() reads and
 * deserializes the body, and send() writes a status line, a Content-Length header and the body.
 * reset() clears all per-request state and scans straight on for the next header block, so the
 * expected order is read, parse, readRequest, a response, then reset.
 */
package com.bradato.platform.engine;

import com.bradato.lucene.util.Closeables;
import com.bradato.util.SerializationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request object used to read http requests and write http responses
 */
public final class EngineRequest {
  /**
   * The bytes CR LF CR LF packed big-endian into one int, compared against the rolling window of
   * the last four bytes read.
   */
  private static final int CRLFCRLF = (13 << 24) | (10 << 16) | (13 << 8) | 10;
  /**
   * Holds the last four bytes read; each new byte shifts the older ones left by 8 and the oldest
   * falls off the top.
   */
  private int trailer = 0;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private final List<String> headers = new ArrayList<String>();
  private final Map<String, String> params = new HashMap<String, String>();
  private final String host;
  private final int port;

  private String protocol = null;
  private String path = null;
  private String method = null;
  private int contentLength = 0;
  private boolean authenticated = false;
  private String authString = null;
  
  protected final EngineTransport transport;
  private final ByteBuffer input;

  public EngineRequest(String host, int port, EngineTransport transport) throws IOException {
    this.transport = transport;
    this.host = host;
    this.port = port;
    this.input = transport.input;
  }
  
  /**
   * Get the transport for this request.
   */
  public EngineTransport getTransport() {
    return transport;
  }

  public boolean isAuthenticated() {
    return authenticated;
  }

  public void setAuthenticated(boolean value) {
    authenticated = value;
  }
  
  public String getMethod() {
    return method;
  }
  
  public String getAuthentication() {
    return authString;
  }

  public String getPath() {
    return path;
  }
  
  public ByteBuffer getInput() {
    return input;
  }

  public String getProtocol() {
    return protocol;
  }

  public String getParameter(String key) {
    // Keys are stored lowercased, so lookups ignore case, for example "Q" finds a stored "q".
    return params.get(key.toLowerCase());
  }

  private void parseParameter(String text) throws IOException {
    int pos = text.indexOf('=');
    if (pos != -1) {
      final String key = text.substring(0, pos);
      final String value = text.substring(pos + 1);
      // A segment without '=' is dropped, and a repeated key keeps its last value, so "a=1&A=2"
      // gives a→"2".
      params.put(URLDecoder.decode(key, "UTF-8").toLowerCase(), URLDecoder.decode(value, "UTF-8"));
    }
  }

  private void parseParameters(String text) throws IOException {
    int pos = 0;
    // Splits on '&', and an empty segment from "&&" is skipped by parseParameter because it holds
    // no '='.
    while (pos < text.length()) {
      final int next = text.indexOf('&', pos);
      if (next > -1) {
        parseParameter(text.substring(pos, next));
        pos = next + 1;
      } else {
        parseParameter(text.substring(pos));
        pos = text.length();
      }
    }
  }

  protected synchronized URI parse() throws IOException, URISyntaxException {
    final String data = buffer.toString("UTF-8");
    int startPos = 0;
    int endPos = data.indexOf("\r\n");
    while (endPos != -1) {
      final String line = data.substring(startPos, endPos);
      final int colon = line.indexOf(':');
      if (colon != -1) {
        final String header = line.substring(0, colon);
        if (header.equals("X-BradatoProtocol")) {
          // The value starts two characters past the colon, which assumes exactly one space after
          // it.
          protocol = line.substring(colon + 2);
        } else if (header.equals("Content-Length")) {
          // A non-numeric value makes parseInt throw NumberFormatException.
          contentLength = Integer.parseInt(line.substring(colon + 2));
        } else if (header.equals("Authorization")) {
          authString = line.substring(colon + 2);
        }
      }
      // Every line is kept, including the request line first and an empty last line from the
      // closing CRLF pair.
      headers.add(line);
      startPos = endPos + 2;
      endPos = data.indexOf("\r\n", startPos);
    }

    // The first header line is the request line: METHOD URI PROTOCOL
    final String request = headers.get(0);
    final int uriStart = request.indexOf(' ');
    if (uriStart != -1) {
      method = request.substring(0, uriStart);
      final int uriEnd = request.indexOf(' ', uriStart + 1);
      if (uriEnd != -1) {
        final String uri = request.substring(uriStart + 1, uriEnd);
        final int queryStart = uri.indexOf('?');
        if (queryStart != -1) {
          path = uri.substring(0, queryStart);
          parseParameters(uri.substring(queryStart + 1));
        } else {
          path = uri;
        }
        // The URI uses the engine's own host and port rather than any Host header, and leaves out
        // the query.
        return new URI("http", null, host, port, path, null, null);
      }
    }
    // Reached when the request line lacks two spaces to separate method, URI and protocol.
    throw new IllegalArgumentException("Failed to parse Request URI");
  }

  /**
   * Internal method that attempts to read the headers of a request.
   */
  protected synchronized boolean read() throws IOException {
    try {
      transport.handleEvents();
    } catch (EOFException e) {
      // An EOFException means the peer closed the connection, so no request is reported.
      transport.close();
      return false;
    }
    return readInternal();
  }

  private synchronized boolean readInternal() throws IOException {
    // Search for \r\n\r\n
    while (transport.hasRemaining()) {
      final int b = transport.readUnsignedByte();
      // trailer and buffer persist between calls, so a terminator split across two reads still
      // matches.
      trailer = (trailer << 8) | b;
      buffer.write(b);
      if (trailer == CRLFCRLF) {
        // Stops right after the blank line, so any body bytes stay in the transport for
        // readRequest.
        return true;
      }
    }

    return false;
  }

  /**
   * Read the body of a request as an object.
   * 
   * @return object created from the client
   */
  public Object readRequest() throws IOException {
    if (contentLength != 0) {
      final byte[] b = new byte[contentLength];
      int count = 0;
      while (count < contentLength) {
        // Copies what is both needed and available, refilling when input is empty; with
        // contentLength 10 and 4 bytes buffered, it copies 4, then refills.
        final int amount = Math.min(contentLength - count, input.remaining());
        if (amount != 0) {
          input.get(b, count, amount);
          count = count + amount;
        } else {
          transport.refill();
        }
      }

      try {
        // The body is a Java-serialized object, and ClassNotFoundException is rethrown unchecked.
        return SerializationUtils.newObjectInputStream(new ByteArrayInputStream(b)).readObject();
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }

    // There was no body
    return null;
  }

  public void sendResponse(Object value) throws IOException {
    final ChannelBuffer content = new ChannelBuffer();
    if (value != null) {
      // A null value sends an empty body with Content-Length 0.
      new ObjectOutputStream(content).writeObject(value);
    }
    
    sendContent(content);
  }
  
  public void sendContent(ChannelBuffer content) throws IOException {
    send(200, "OK", null, content);
  }

  public void unauthorized() throws IOException {
    ChannelBuffer content = new ChannelBuffer();
    // Sends an empty body plus a Basic challenge header.
    send(401, "Unauthorized",  "WWW-Authenticate: Basic realm=\"bradatoRealm\"\r\n", content);
  }

  public void sendError(Exception e) throws IOException {
    final ChannelBuffer content = new ChannelBuffer();
    if (e != null) {
      new ObjectOutputStream(content).writeObject(e);
    }

    send(500, "Internal Server Error", null, content);
  }
  
  /**
   * Each entry in headers must already end with CRLF, since it is appended verbatim before the
   * blank line.
   */
  private void send(int status, String message, String headers, ChannelBuffer content) throws IOException {
    final ChannelBuffer header = new ChannelBuffer();
    final Writer writer = new OutputStreamWriter(header, StandardCharsets.UTF_8);
    writer.append("HTTP/1.1 ").append(Integer.toString(status)).append(" ").append(message).append("\r\n");
    writer.append("Content-Length: ").append(Integer.toString(content.size())).append("\r\n");
    if (headers != null) {
      writer.append(headers);
    }
    writer.write("\r\n");
    // Flushing is needed so the encoded header reaches the buffer before getByteBuffer reads it.
    writer.flush();

    try {
      transport.send(header.getByteBuffer());
      transport.send(content.getByteBuffer());

      // Spins until the transport reports all output written.
      while (! transport.flush()) {
        // Loop until output is cleared
      }
    } catch (EOFException e) {
      // Connection closed by the peer
      Closeables.close(transport);
    } catch (AsynchronousCloseException e) {
      // Channel closed asynchronously
      Closeables.close(transport);
    }
  }

  public OutputStream getOutputStream() {
    return new RequestOutputStream();
  }
  
  /**
   * Writes straight to the transport with no status line or headers, repeating until each buffer
   * is drained.
   */
  private class RequestOutputStream extends EngineOutputStream {

    @Override
    protected void send(ByteBuffer b) throws IOException {
      while (b.hasRemaining()) {
        transport.write(b);
      }
    }
  }

  protected synchronized boolean reset() throws IOException {
    trailer = 0;
    buffer.reset();
    headers.clear();
    params.clear();

    method = null;
    path = null;
    protocol = null;
    contentLength = 0;
    authString = null;
    authenticated = false;

    // Scans at once because bytes of the next request may already sit in the transport, returning
    // true if its full header block is present.
    return readInternal();
  }
}
