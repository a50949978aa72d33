/*
 * Group stream that reads through an SQL_GROUP document builder but emits nothing. Its limit is
 * zero, and it overrides no write method, so the base no-ops apply.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.RemoteMode;
import com.bradato.sdk.search.QueryRequest;

import java.io.IOException;

public final class NullGroupDocStream extends DocumentStream {

	private final DocumentBuilder builder;
	
	public NullGroupDocStream(StreamSearcher searcher, QueryRequest request) throws IOException {
		this.builder = new DocumentBuilder(RemoteMode.FIELDS, searcher, CacheMode.SQL_GROUP, request);
	}
		
	@Override
	public final DocumentBuilder reader() {
		return builder;
	}
	
	@Override
	public final long getLimit(long maxOffset) {
		return 0;
	}

	

}
