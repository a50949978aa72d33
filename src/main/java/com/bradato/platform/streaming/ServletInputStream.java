package com.bradato.platform.streaming;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.AbstractHttpConnection;

/**
 * ServletInputStream for handling unbuffered requests from an http servlet.
 */
public final class ServletInputStream extends InputStream {

	/**
	 * The buffer never grows, so it must hold all pending header and body bytes at once.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 64;

	private final Buffer buffer;
	private final EndPoint endpoint;

	public ServletInputStream(AbstractHttpConnection con) {
		endpoint = con.getEndPoint();

		// Construct fixed size input buffer that is large enough to hold
		// both header and body buffer content, and at least DEFAULT_BUFFER_SIZE.
		Buffer header = ((HttpParser)con.getParser()).getHeaderBuffer();
		Buffer body = ((HttpParser)con.getParser()).getBodyBuffer();

		// Sized from both parser buffers so the bytes already read off the connection fit without
		// loss.
		buffer = new ByteArrayBuffer(Math.max(DEFAULT_BUFFER_SIZE, size(header) + size(body)));

		// Add contents of header buffer before adding body buffer
		if (header != null && header.length() > 0) {
			// Drops one leading byte before copying the remaining header bytes, so the stream
			// starts after it.
			header.get(); // skip the first byte of the header buffer
			buffer.put(header);
		}

		// Add contents of body buffer to input buffer
		if (body != null && body.length() > 0) {
			buffer.put(body);
		}
	}

	@Override
	public int read() {

		// Read from the endpoint if we don't have any data to read
		if (buffer.length() == 0) {
			buffer.clear();
			try {
				// Refills from the connection only once pending bytes are used up; a fill error
				// reads as end of stream.
				endpoint.fill(buffer);
			} catch (IOException e) {
				return -1;
			}
		}

		// Masked to 0–255 so byte values are never confused with the -1 end marker.
		return buffer.length() > 0 ? (buffer.get() & 0xFF) : -1;
	}

	private static int size(Buffer b) {
		return b != null ? b.length() : 0;
	}
}
