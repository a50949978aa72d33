package com.bradato.platform.streaming;

import com.bradato.client.streaming.ObjectOutputSerializer;
import com.bradato.client.streaming.StreamClosedException;
import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.client.streaming.StreamResponse;
import com.bradato.client.streaming.StreamingObjectSerializer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jetty.io.EofException;

/**
 * Implements the http-based streamed query response protocol.
 *
 * <p>The response is written as a sequence of frames, each starting with a frame id byte,
 * optionally followed by a serialized object (document, document id, facet, bucket,
 * query response or exception).</p>
 */
public class HttpQueryResponseStream implements QueryResponseStream {

	/**
	 * keepAlive only considers pinging once per this many calls unless forced.
	 */
	private static final int DEF_KEEP_ALIVE_ROWS_PER_PING_FREQ = 10000;

	private static final BradatoLogger log = BradatoLogger.getLogger(HttpQueryResponseStream.class);

	/** The guid used to uniquely identify the stream */
	private final String guid;

	/** The uri base prefix (http/https://host:port/URI_PATH_COMPONENT) used to communicate with the server (without guid param) */
	private final String uriPrefix;

	/** stream request settings */
	private final StreamRequestInfo streamInfo;

	/** output stream used to write the query response to the client */
	private OutputStream output = null;

	/** writer for serializing query response data onto the stream */
	private final StreamingObjectSerializer serializer = ObjectOutputSerializer.getInstance();

	/** component name */
	private String componentName = null;

	private Object response = null;

	private final boolean streamDocuments;

	private final boolean streamFacets;

	private long lastPingTime = 0;

	private long keepAlivePingFrequency = 15000L;

	private int keepAliveRowsPerPing = 0;

	/**
	 * Creates a stream for the specified stream info with an empty guid and uri prefix
	 *
	 * @param info stream request object
	 */
	public HttpQueryResponseStream(StreamRequestInfo info) {
		// With empty guid and prefix the connect URI from getStreamResponse is just
		// "?id=&stream=true".
		uriPrefix = guid = "";
		this.streamInfo = info;
		// Document ids count as streamed documents, so the document start and end frames bracket
		// either kind.
		this.streamDocuments = streamInfo.isStreamDocuments() || streamInfo.isStreamDocumentIds();
		this.streamFacets = streamInfo.isStreamFacets();
		this.keepAlivePingFrequency = info.getKeepAlivePingFrequency();
	}

	/**
	 * @param streamInfo stream request object
	 * @param guid response identifier used on the stream connection
	 * @param uriPrefix the base stream connect uri (sans query parameter) used to connect the stream
	 * (http/https://host:port/URI_PATH_COMPONENT)
	 */
	public HttpQueryResponseStream(StreamRequestInfo streamInfo, String guid, String uriPrefix) {
		this.guid = guid;
		this.uriPrefix = uriPrefix;
		this.streamInfo = streamInfo;
		this.streamDocuments = streamInfo.isStreamDocuments() || streamInfo.isStreamDocumentIds();
		this.streamFacets = streamInfo.isStreamFacets();
		this.keepAlivePingFrequency = streamInfo.getKeepAlivePingFrequency();
	}

	public String getGuid() {
		return guid;
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	@Override
	public StreamRequestInfo getStreamRequest() {
		return streamInfo;
	}

	@Override
	public StreamResponse getStreamResponse() {

		StreamResponse resp = new StreamResponse();
		resp.setGuid(guid);

		// construct a URI for connecting back to the client
		try {
			StringBuilder buffer = new StringBuilder(uriPrefix);
			buffer.append("?id=").append(guid);
			buffer.append("&stream=true");

			resp.setConnectUri(new URI(buffer.toString()));
		}
		catch (URISyntaxException e) {
			// A prefix that does not form a valid URI becomes an unchecked failure.
			throw new RuntimeException(e);
		}

		return resp;
	}

	@Override
	public void connect(OutputStream out) {
		this.output = out;
	}

	/**
	 * Every write goes through here, so writing before connect fails with IOException instead of a
	 * NullPointerException.
	 */
	private OutputStream getOutputStream() throws IOException {
		if (output == null) {
			throw new IOException("Connection not established");
		}
		return output;
	}

	@Override
	public void startDocuments() throws IOException {
		// Start and end frames are only sent when documents or ids were requested; writes of
		// documents themselves are not gated.
		if (streamDocuments) {
			send(2);
		}
	}

	@Override
	public void endDocuments() throws IOException {
		// The end frame is flushed at once, unlike data frames which rely on later flushes.
		if (streamDocuments) {
			OutputStream out = getOutputStream();
			out.write(7);
			out.flush();
		}
	}

	@Override
	public void writeResponseDocumentId(String id) throws IOException {
		// Documents, ids and facet buckets share frame id 1; the preceding start or facet frame
		// tells the reader what follows.
		send(1, id);
	}

	@Override
	public void writeResponseDocument(SearchDocument doc) throws IOException {
		send(1, doc);
	}

	@Override
	public void startFacet(FacetResponse facet) throws IOException {
		send(3, facet);
	}

	@Override
	public void writeFacetBucket(FacetBucket bucket) throws IOException {
		send(1, bucket);
	}

	@Override
	public void writeQueryResponse(QueryResponse value) throws IOException {
		send(4, value);
	}

	@Override
	public void writeException(BradatoException value) throws IOException {
		send(5, value);
	}

	protected void send(int frameId) throws IOException {
		OutputStream out = getOutputStream();
		out.write(frameId);
	}

	/**
	 * Writes the frame id, then the serialized value; closed-connection errors are mapped to
	 * StreamClosedException so callers can tell them apart from other IO failures.
	 */
	protected void send(int frameId, Object value) throws IOException {
		OutputStream out = getOutputStream();
		out.write(frameId);

		try {
			serializer.serialize(value, out);
		}
		catch (StreamClosedException e) {
			throw e;
		}
		catch (EofException e) {
			throw new StreamClosedException("Stream closed");
		}
		catch (IOException e) {
			// Looking for a specific message is weak
			if ("Closed".equals(e.getMessage()))
				throw new StreamClosedException("Stream closed");
			else
				throw e;
		}
	}

	/**
	 * Responds to a ping by forcing a keep-alive frame onto the stream,
	 * which verifies the connection is open for streaming
	 */
	@Override
	public void handlePing() throws IOException {
		keepAlive(true);
	}

	@Override
	public void keepAlive(boolean force) throws IOException {
		// A frequency of zero or less turns keep-alives off entirely, including forced pings.
		if (keepAlivePingFrequency > 0) {
			++keepAliveRowsPerPing;
			// The row counter is reset whenever a ping is considered, even if the time check then
			// skips writing.
			if (force || keepAliveRowsPerPing == DEF_KEEP_ALIVE_ROWS_PER_PING_FREQ) {
				keepAliveRowsPerPing = 0;
				try {
					long pingTime = System.currentTimeMillis();
					// Pings are also rate-limited by time: with frequency 15000 ms, a ping 10 s
					// after the last one is skipped.
					if ((pingTime - lastPingTime) >= keepAlivePingFrequency) {
						OutputStream out = getOutputStream();  // does check if connection set
						out.write(6);
						out.flush();
						lastPingTime = pingTime;
					}
				}
				catch (Exception x) {
					// Any failure, including no connection yet, is reported as a disconnected
					// stream.
					throw new IOException("Output stream is no longer connected");
				}
			}
		}
	}
}
