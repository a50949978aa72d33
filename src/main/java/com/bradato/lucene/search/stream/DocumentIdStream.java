/*
 * Streams only document ids. Each row's first document goes to the builder's doc consumer, which
 * reads the stored ".id" field; the inner collector's string callback writes each value it
 * receives to the response stream as an id. Groups are written as the empty complex id. The row
 * limit passes through unchanged, and highlight time comes from the builder.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.RemoteMode;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.fields.StoredField;

import java.io.IOException;

public class DocumentIdStream extends DocumentStream {
    private final DocumentBuilder builder;
    private final QueryResponseStream stream;
    private final FieldArgument field;
    private final DocConsumer consumer;

    public DocumentIdStream(StreamSearcher searcher, QueryResponseStream stream) throws IOException {
        this.stream = stream;
        this.builder = new DocumentBuilder(RemoteMode.FIELDS, searcher, CacheMode.TREE_NO_CACHE);
        // The IdCollector is set as the id argument's parent, so the string values read for this
        // field reach addString below.
        this.field = builder.newArgument(new StoredField(".id"));
        this.field.setParent(new IdCollector(), 0);
        this.consumer = this.builder.getDocConsumer(0);
    }

    @Override
    public long getLimit(long maxOffset) {
        return maxOffset;
    }

    @Override
    public long getHighlightNanos() {
        return this.builder.getHighlightNanos();
    }

    @Override
    public void writeDocument(RowDocumentBuilder rows, RowDocs row, float score, String[] sort) throws IOException {
        // Only the row's first document is passed on; any other documents in the row are not
        // written.
        this.consumer.addDoc(row.docs[0]);
    }

    @Override
    public void writeGroup(SearchDocument doc, String[] sort) throws IOException {
        // Group results have no single document id, so an empty id is written.
        this.stream.writeResponseDocumentId(COMPLEX_DOCUMENT_ID);
    }

    private final class IdCollector extends FieldCollector {

        @Override
        public void addString(int docid, CharSequence value) throws IOException {
            DocumentIdStream.this.stream.writeResponseDocumentId(value.toString());
        }

    }
}
