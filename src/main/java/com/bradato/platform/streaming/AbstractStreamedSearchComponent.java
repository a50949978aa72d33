package com.bradato.platform.streaming;

import com.bradato.client.streaming.StreamClosedException;
import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.lucene.LuceneUtils;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.transport.nio.ConnectionMessage;
import com.bradato.platform.transport.nio.ConnectionResponse;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.SearchClientError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;

import java.io.IOException;

/**
 * Base class for search components that support streamed responses.
 * It provides a set of abstract {@code processXXX} methods which the inheriting class
 * must implement in order to perform their search function.
 */
public abstract class AbstractStreamedSearchComponent extends PlatformComponent {

	/** Creates a default (no-configuration) instance of a StreamManager shared by all components */
	private static StreamManager DEFAULT_STREAM_MANAGER = new StreamManager();

	/**
	 * Maintains the streams that are waiting to connect - used to bind
	 * a QueryResponseStream with the QueryRequest that initializes it.
	 */
	private final StreamManager streams = DEFAULT_STREAM_MANAGER;

	/** {@inheritDoc} */
	@Override
	public PlatformMessage handleMessage(MessageContext context, PlatformMessage message) throws BradatoException {

		// Connection messages are checked first because they carry no query; they get a handler
		// that routes the stream back into this component.
		if (message instanceof ConnectionMessage) {
			// connection during streaming request; creates a special request handle
			// that will route connections to the correct request
			return new ConnectionHandler(this);
		}
		else if (message instanceof QueryRequest) {

			QueryRequest request = (QueryRequest) message;

			// A streamed request is not processed now: bind stores it and returns connect details,
			// and processing happens later in handleConnection.
			if (StreamRequestInfo.messageContainsStreamRequest(request)) {
				// query request is requesting a stream; we provide and manage a connection
				// and store the message until the streaming client initiates the stream
				return streams.bind(request, this);
			}
			else {
				// query request is not asking for a stream; just process the response as normal
				QueryResponse response = new QueryResponse(request);

				// time the workflow
				long startTime = System.currentTimeMillis();
				// Adds this component's elapsed time to whatever workflow time is already
				// recorded, so the total accumulates across components.
				long workflowTime = response.getWorkflowTime();
				try {
					return processQueryResponse(context, response);
				}
				finally {
					// Runs in finally so the time is recorded even when processing throws.
					response.setWorkflowTime(workflowTime + (System.currentTimeMillis() - startTime));
				}
			}
		}
		else if (message instanceof QueryResponse) {

			QueryResponse response = (QueryResponse) message;
			QueryRequest request = response.getQueryRequest();

			// A response whose request asks for streaming is bound the same way as a streamed
			// request; the response object itself is not kept.
			if (StreamRequestInfo.messageContainsStreamRequest(request)) {
				// query request is requesting a stream; we provide and manage a connection
				// and store the message until the streaming client initiates the stream
				return streams.bind(request, this);
			}


			// time the workflow
			long startTime = System.currentTimeMillis();
			long workflowTime = response.getWorkflowTime();
			try {
				return processQueryResponse(context, response);
			}
			finally {
				response.setWorkflowTime(workflowTime + (System.currentTimeMillis() - startTime));
			}
		}

		// Anything that is neither a connection nor a query request or response goes to the
		// subclass hook.
		return processNonQueryRequest(context, message);
	}

	/**
	 * Returned to the transport for connection messages; it forwards each connection to the owning
	 * component.
	 */
	private final static class ConnectionHandler extends ConnectionResponse {
		private static final long serialVersionUID = 1L;

		// Ensure the search component doesn't get serialized
		private transient AbstractStreamedSearchComponent searchComponent;

		public ConnectionHandler(AbstractStreamedSearchComponent searchComponent) {
			this.searchComponent = searchComponent;
		}

		@Override
		public void handle(ConnectionMessage con) throws BradatoException {
			searchComponent.handleConnection(con);
		}
	}

	/**
	 * Pairs an incoming connection with its waiting request by the "id" parameter; an unknown or
	 * already used id is ignored.
	 */
	protected void handleConnection(ConnectionMessage con) throws BradatoException {

		String guid = con.getParameter("id");
		// Removing the entry makes each guid usable for a single connection only.
		StreamContainer stream = streams.connect(guid);
		if (stream != null) {
			try {
				// link the connection output stream to the response handler
				stream.response.connect(con.getOutputStream());

				// check timeout
				if (System.currentTimeMillis() < stream.timeout) {

					// Requests connecting after the deadline stored at bind time get a timeout
					// error instead of being processed.
					try {
						processStreamedRequest(stream.response, stream.request);
					}
					catch (BradatoException e) {
						writeException(stream, e);
					}
				}
				else {
					log.warn(SearchClientError.SEARCH_FAILED, "Streaming connection timeout: %s", stream.request.getClientId());
					writeException(stream, new BradatoException(SearchClientError.STREAM_NOT_AVAILABLE, "Connection Timeout"));
				}
			}
			catch (IOException e) {
				// A client closing the connection is expected, so it is only logged at debug
				// level.
				if (LuceneUtils.isConnectionError(e)) {
					log.debug("Connection closed while streaming response");
				}
				else {
					log.warn(SearchClientError.SEARCH_FAILED, e, "Failed to initialize streaming connection: %s", e.getMessage());
				}
			}
			finally {
				// Runs for every matched connection, success or failure, to balance the active
				// count raised by connect.
				streams.close(guid);
			}
		}
	}

	/**
	 * Handles a non-streamed query; the returned message continues down the workflow.
	 */
	protected abstract PlatformMessage processQueryResponse(MessageContext context, QueryResponse response) throws BradatoException;

	protected abstract PlatformMessage processNonQueryRequest(MessageContext context, PlatformMessage message) throws BradatoException;

	/**
	 * Writes the full result for a streamed request onto an already connected stream.
	 */
	protected abstract void processStreamedRequest(QueryResponseStream responseStream, QueryRequest request) throws BradatoException;

	/**
	 * Writes the exception to the response stream
	 * @param stream response stream to write the exception to
	 * @param e Exception to be passed to the client
	 */
	private void writeException(StreamContainer stream, BradatoException e) {
		// Best effort: a failure here is logged and never propagated, since the client may already
		// be gone.
		try {
			stream.response.writeException(e.toRemoteException());
		}
		catch (StreamClosedException sce) {
			log.debug("Connection already closed");
		}
		catch (IOException ioe) {
			if (LuceneUtils.isConnectionError(ioe)) {
				log.debug("Connection already closed");
			}
			else {
				log.warn(PlatformError.FAILED_WRITE, ioe, "Failed to write exception to streaming client: %s", stream.request.getClientId());
			}
		}
	}

	/**
	 * Always the shared manager, so all components see the same waiting and active streams.
	 */
	public StreamManager getStreamManager() {
		return this.streams;
	}

	/**
	 * Has no effect; the shared stream manager is always used.
	 *
	 * @param streamManager ignored
	 */
	public void setStreamManager(StreamManager streamManager) {

	}
}
