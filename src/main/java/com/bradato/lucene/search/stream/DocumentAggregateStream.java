/*
 * Row stream that turns each row into one aggregated search document, tags it with the stream sort
 * values, and writes it to the response stream.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

public final class DocumentAggregateStream extends DocumentRowStream
{

    public DocumentAggregateStream(StreamSearcher searcher, QueryResponseStream stream, QueryRequest request) throws IOException {
        super(searcher, stream, request);
    }

    @Override
    public void writeDocument(RowDocumentBuilder rows, RowDocs row, float score, String[] sort) throws IOException {
        // The row builder folds the row's documents and score into a single root document.
        SearchDocument root = rows.aggregate(row, score);
        addSortValue(root, sort);
        stream.writeResponseDocument(root);
    }
}
