package com.bradato.platform.streaming;

import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.client.streaming.StreamResponse;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SearchWorkflowError;
import com.bradato.sdk.search.QueryRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The streams manager keeps the request/response mappings of streams waiting for their client to connect,
 * indexed by the unique stream id used to connect the stream. It also determines the URI and protocols
 * the component supports for streaming, and creates the QueryResponseStreams.
 */
public class StreamManager {

	/** supported protocols */
	private final static Set<String> PROTOCOLS = new HashSet<String>(Arrays.asList("https", "http"));

	/** number of streams currently connected */
	private final AtomicLong active = new AtomicLong(0);

	/** map of streams waiting to connect; entries are removed at the time of connection */
	private final Map<String, StreamContainer> streams = new ConcurrentHashMap<String, StreamContainer>();

	public StreamManager() {

	}

	/**
	 * Finds the http or https (SSL) endpoint for this component (if one exists).
	 * @param component - the component to examine the input endpoint list of.
	 * @param scheme either http or https
	 * @return the associated URI if one exists, null otherwise.
	 */
	public static URI getUri(PlatformComponent component, String scheme) {
		// Endpoints that are not valid URIs are skipped; the first matching scheme wins, compared
		// in lower case.
		for (String endpoint : component.getInputEndpoints()) {
			try {
				URI uri = new URI(endpoint);
				if (uri.getScheme() != null && scheme.equals(uri.getScheme().toLowerCase())) {
					return uri;
				}
			}
			catch (URISyntaxException e) {
			}
		}
		return null;
	}

	/**
	 * Returns the list of protocols (http, https) supported by the component.  This is used
	 * to construct an exception message if no valid streaming uri can be found for
	 * the request.
	 * @param component the component to examine the input endpoint list of
	 * @return a list of valid protocols supported by the endpoint
	 */
	public static String[] getProtocols(PlatformComponent component) {
		Set<String> protocols = new HashSet<String>();
		for (String endpoint : component.getInputEndpoints()) {
			try {
				URI uri = new URI(endpoint);
				String protocol = uri.getScheme() != null ? uri.getScheme().toLowerCase() : null;

				if (PROTOCOLS.contains(protocol)) {
					// this uri is for a supported protocol
					protocols.add(protocol);
				}
			}
			catch (URISyntaxException e) {
			}
		}
		// May be empty; bind uses that to report that streaming is not supported at all.
		return protocols.toArray(new String[protocols.size()]);
	}

	/**
	 * Gets a count of the streams currently connected
	 * @return streams currently connected
	 */
	public long getActiveCount() {
		return this.active.get();
	}

	/**
	 * Gets a count of all streams that are waiting to connect
	 * @return streams that are waiting to connect
	 */
	public long getWaitingCount() {
		return streams.size();
	}

	/**
	 * Called when a streaming request is received; prepares query response
	 * data with a uri and a unique guid for connection
	 * @return the stream response, for {@code handleMessage} to return
	 * @throws BradatoException if the component has no endpoint that supports streaming
	 */
	public StreamResponse bind(QueryRequest request, PlatformComponent component) throws BradatoException {

		// create a new guid for the stream
		String guid = request.getClientId() +"_"+ UUID.randomUUID().toString();

		// determine the URI on this section that supports the client's request.
		StreamRequestInfo streamInfo = new StreamRequestInfo(request);
		// Plain http is preferred unless SSL is requested; https is the fallback either way.
		URI http = streamInfo.isSSL() ? null : getUri(component, "http");
		URI uri = http != null ? http : getUri(component, "https");

		if (uri == null) {

			// get the list of supported protocols, if there is such a list
			String[] protocols = getProtocols(component);
			if (protocols.length == 0) {
				throw new BradatoException(SearchWorkflowError.STREAMING_NOT_SUPPORTED, "Streaming not supported for component %s", component.getComponentName());
			}
			else {
				throw new BradatoException(SearchWorkflowError.STREAMING_NOT_SUPPORTED, "Component %s does not support streaming (ssl=%s): available protocols = %s",
					component.getComponentName(), streamInfo.isSSL(), Arrays.toString(protocols));
			}
		}

		// store the request and response; response will join the stream at connection time.
		StreamContainer stream = new StreamContainer(request, new HttpQueryResponseStream(streamInfo, guid, uri.toString()));
		// Stored before the response is returned so a client connecting right away finds it.
		streams.put(guid, stream);

		// set the component name on the stream so we can set the processing component name
		stream.response.setComponentName(component.getQualifiedComponentName());

		// return the stream response object so the QueryResponse can be fed back to the client.
		return stream.response.getStreamResponse();
	}

	/**
	 * Mark stream as connected and remove it from this mapping, returning its container
	 * (null if no stream is waiting under the guid).
	 */
	public StreamContainer connect(String guid) {
		// Counted even when no stream matches; close is then not called, so the count stays
		// raised.
		this.active.incrementAndGet();

		return streams.remove(guid);
	}

	public void close(String guid) {
		// Lowers the count only; the entry was already removed by connect.
		this.active.decrementAndGet();
	}

}
