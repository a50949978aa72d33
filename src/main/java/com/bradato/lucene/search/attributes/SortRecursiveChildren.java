/*
 * Extends the sorted child lookup to several levels. After the shared queue is filled and sorted,
 * each child is stored in sort order with the subtree from the next-level collector, and null is
 * returned when the parent has no children.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.join.ChildSortQueue;
import com.bradato.lucene.search.join.cardinality.JoinDocCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

/**
 * This class is not thread safe due to the shared sort queue.
 */
public final class SortRecursiveChildren extends SortDirectChildren {

    private final AttributeCollector children;

    public SortRecursiveChildren(int tableId, ChildSortQueue queue, SearcherTerms ordinals,
        JoinDocCursor cursor, AttributeCollector children) throws IOException {
        super(tableId, queue, ordinals, cursor);
        this.children = children;
    }

    public ChildDocuments get(int doc) throws IOException {
        if (collect(doc)) {
            // Capacity matches the queue size, so adding children never grows the arrays.
            final TreeDocuments docs = new TreeDocuments(tableId, queue.size());
            for (int i = 0; i < queue.size(); i++) {
                final int child = queue.doc(i);
                docs.add(child, children.get(child));
            }
            return docs;
        } else {
            return null;
        }
    }

}
