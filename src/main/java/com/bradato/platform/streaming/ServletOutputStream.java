/*
 * Collects bytes in a fixed 64 KB buffer and pushes them to the Jetty connection endpoint on
 * flush. A closed endpoint or a negative flush count raises StreamClosedException, which tells
 * callers the client is gone.
 */
package com.bradato.platform.streaming;

import com.bradato.client.streaming.StreamClosedException;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.AbstractHttpConnection;

/**
 * The servlet output stream
 */
public final class ServletOutputStream extends OutputStream {

	private final EndPoint endpoint;
	private final Buffer buffer;

	public ServletOutputStream(AbstractHttpConnection con) {

		this.endpoint = con.getEndPoint();
		this.buffer = new ByteArrayBuffer(1024 * 64);
	}

	@Override
	public void write(int b) throws IOException {

		// Flush the buffer we have more byte(s) to write than space to store them
		while (buffer.space() == 0) {
			// This repeats until the endpoint accepts bytes, because one flush may free no space.
			flush();
		}

		buffer.put((byte)b);
	}

	@Override
	public void flush() throws IOException {
		if (endpoint.isOpen()) {
			int amount = endpoint.flush(buffer);
			if (amount >= 0) {
				// Compacting moves any bytes the endpoint did not take to the front for the next
				// flush.
				buffer.compact();
			}
			else {
				throw new StreamClosedException("closed");
			}
		}
		else {
			throw new StreamClosedException("closed");
		}
	}

	@Override
	public void close() throws IOException {
		if (endpoint.isOpen()) {
			endpoint.flush(buffer);	// flushes as much as possible
		}
	}
}
