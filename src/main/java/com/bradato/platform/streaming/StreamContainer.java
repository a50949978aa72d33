package com.bradato.platform.streaming;

import com.bradato.sdk.search.QueryRequest;

/**
 * Container used to associate a query request with a response stream prior to establishing the connection
 */
final class StreamContainer {

	protected final QueryRequest request;

	protected final QueryResponseStream response;

	protected final long timeout;

	public StreamContainer(QueryRequest request, QueryResponseStream response) {
		this.request = request;
		this.response = response;

		// Absolute deadline in milliseconds; for example a connect timeout of 30000 means the
		// client must connect within 30 s of binding.
		timeout = System.currentTimeMillis() + response.getStreamRequest().getConnectTimeout();
	}
}
