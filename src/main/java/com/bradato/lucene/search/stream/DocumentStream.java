/*
 * Base document stream whose shared instance does nothing: it has no reader, a zero limit and zero
 * highlight time, and it ignores written documents and groups. Subclasses override these hooks and
 * call addSortValue to attach sort keys to the documents they write.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchField;

import java.io.IOException;

public class DocumentStream {

    private static final DocumentStream INSTANCE = new DocumentStream();
    /**
     * Id written for results that have no single document id.
     */
    protected static final String COMPLEX_DOCUMENT_ID = "";

    public DocumentStream() {
    }

    public DocumentBuilder reader() {
        return null;
    }

    public long getLimit(long maxOffset) {
        // Zero here; the row-emitting subclasses return maxOffset instead.
        return 0;
    }

    public long getHighlightNanos() {
        return 0L;
    }

    public void writeDocument(RowDocumentBuilder rows, RowDocs row, float score, String[] sort) throws IOException
    {
    }

    public void writeGroup(SearchDocument doc, String[] sort) throws IOException
    {
    }

    /**
     * Adds the sortValue to the document with the key of $streamsort.
     * @param doc The SearchDocument to add the key to.
     * @param sort The sort values.
     */
    protected void addSortValue(SearchDocument doc, String[] sort) {
        // A null sort array adds no field at all.
        if (sort != null) {
            SearchField sF = new SearchField("$streamsort");
            for (int i = 0; i < sort.length; i++) {
                final String value = sort[i];
                // Null entries become empty strings so the field keeps one value per sort key,
                // e.g. {"a", null} gives values "a" and "".
                if (value == null) {
                    sF.addValue("");
                } else {
                    sF.addValue(value);
                }
            }
            doc.setField(sF);
        }
    }


    public static DocumentStream getInstance() {
        return INSTANCE;
    }


}
