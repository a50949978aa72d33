/*
 * Shared base for streams that write full row documents. The constructor builds a select document
 * builder for the request's fields and keeps the response stream for subclasses. That builder
 * serves as the reader and supplies the highlight time.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldExpressions;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.search.JoinRollupMode;
import com.bradato.sdk.search.QueryRequest;

import java.io.IOException;

abstract class DocumentRowStream  extends DocumentStream
{

    protected final DocumentBuilder builder;
    protected final QueryResponseStream stream;

    public DocumentRowStream(StreamSearcher searcher, QueryResponseStream stream, QueryRequest request) throws IOException {
        this.builder = FieldExpressions.getSelectBuilder(searcher, getCacheMode(request), request, request.getFields());
        this.stream = stream;
    }

    @Override
    public final long getHighlightNanos() {
        return builder.getHighlightNanos();
    }

    @Override
    public final DocumentBuilder reader() {
        return builder;
    }

    @Override
    public final long getLimit(long maxOffset) {
        return maxOffset;
    }

    /**
     * SQL rollup uses SQL_ROW caching; every other rollup mode falls back to TREE_ROW.
     */
    private static CacheMode getCacheMode(QueryRequest request) {
        return (request.getJoinRollupMode() == JoinRollupMode.SQL)
                ? CacheMode.SQL_ROW : CacheMode.TREE_ROW;
    }

}
