package com.bradato.platform.streaming;

import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.client.streaming.StreamResponse;
import com.bradato.client.streaming.StreamedResponseClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Support for streaming response data to a client
 */
public interface QueryResponseStream extends StreamedResponseClient.PingHandler {

	/**
	 * Must be called before any write; until then writes fail.
	 */
	void connect(OutputStream out);

	/**
	 * Gives the guid and connect URI the client uses to open the stream.
	 */
	StreamResponse getStreamResponse();

	StreamRequestInfo getStreamRequest();

	/**
	 * Expected to bracket document or document id writes with endDocuments.
	 */
	void startDocuments() throws IOException;

	void endDocuments() throws IOException;

	void writeResponseDocumentId(String id) throws IOException;

	void writeResponseDocument(SearchDocument doc) throws IOException;

	/**
	 * Opens a facet; its buckets follow through writeFacetBucket.
	 */
	void startFacet(FacetResponse facet) throws IOException;

	void writeFacetBucket(FacetBucket bucket) throws IOException;

	void writeQueryResponse(QueryResponse value) throws IOException;

	void writeException(BradatoException exception) throws IOException;

	String getComponentName();

	void setComponentName(String componentName);

	/**
	 * Concrete implementations may implement a protocol specific "keep-alive" ping strategy in
	 * this method.
	 * @param force whether to attempt a ping regardless of the number of calls since the last one
	 * @throws IOException if the ping cannot be written
	 */
	void keepAlive(boolean force) throws IOException;

}
