/*
 * Abstract handle that produces SearchDocuments for single rows or row groups; subclasses
 * implement the two get methods and close. Group documents and highlight timing are delegated to
 * the DocumentBuilder passed at construction, so highlight time accumulates in that builder until
 * resetHighlightTime is called.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.search.attributes.ChildDocuments;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

/**
 * Handle to retrieve Bradato documents
 */
public abstract class DocumentReader {
    protected final DocumentBuilder builder;

    public DocumentReader(DocumentBuilder builder) {
        this.builder = builder;
    }


    /**
     * Get the document builder
     *
     * @return The DocumentBuilder that was provided to the constructor
     */
    public DocumentBuilder builder() {
        return this.builder;
    }

    public long getHighlightNanos() {
        return builder.getHighlightNanos();
    }
    public void resetHighlightTime() {
        builder.resetHighlightTime();
    }

    public SearchDocument getGroupDocument(float score) throws IOException {
        return builder.getGroupDocument(score);
    }

    public abstract SearchDocument get(RowDocumentBuilder reader, int doc, float score, ChildDocuments children) throws IOException;

    public abstract SearchDocument get(RowDocumentBuilder reader, RowDocs group, float score) throws IOException;

    /**
     * Subclasses release their resources here; this base class never closes the builder itself.
     */
    public abstract void close();

}
