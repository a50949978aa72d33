/*
 * Streams grouped result documents. The constructor builds an SQL_GROUP document builder and lets
 * it inspect the group-by fields, the group-by filter and each sort field. It then adds each
 * group-by field as an output field. Each group is written with its sort values; row documents
 * fall to the base no-op.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.RemoteMode;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

public final class GroupDocStream extends DocumentStream {
	private final QueryResponseStream stream;
	private final DocumentBuilder builder;
	
	public GroupDocStream(StreamSearcher searcher, QueryResponseStream stream, QueryRequest request) throws IOException {
		this.stream = stream;
		FieldExpression[] f = searcher.getSearchRequest().getGroupByFields();
		this.builder = new DocumentBuilder(RemoteMode.FIELDS, searcher, CacheMode.SQL_GROUP, request);
        // The filter and sort expressions are only inspected; only the group-by fields are added
        // as fields.
        this.builder.inspect(f);
        this.builder.inspect(searcher.getSearchRequest().getGroupByFilter());
        for (Sort sort : searcher.getSearchRequest().getSort()) {
            this.builder.inspect(sort.getField());
        }
		for (int i = 0; i < f.length; i++) {
			this.builder.addField(f[i]);
		}
	}
		
	@Override
	public final DocumentBuilder reader() {
		return builder;
	}
	
	@Override
	public final long getLimit(long maxOffset) {
		// The row limit passes through unchanged.
		return maxOffset;
	}
    @Override
    public void writeGroup(SearchDocument doc, String[] sort) throws IOException
    {
    	addSortValue(doc, sort);
        this.stream.writeResponseDocument(doc);
    }

	

}
