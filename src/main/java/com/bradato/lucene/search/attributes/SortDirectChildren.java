/*
 * Gathers a parent's children into a shared ChildSortQueue, sorts them, and returns them as flat
 * LeafDocuments in queue order, or null when there are none. collect maps the global doc id to a
 * segment and segment doc, then lets that segment's ordinal cursor fill the queue. Subclasses read
 * the queue directly after collect, before the next call resets it.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.join.ChildSortQueue;
import com.bradato.lucene.search.join.cardinality.JoinDocCursor;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

public class SortDirectChildren extends AttributeCollector {

    protected final int tableId;
    protected final ChildSortQueue queue;
    protected final JoinDocCursor cursor;
    private final SegmentOffsets offsets;
    private final OrdinalCursor[] ords;

    public SortDirectChildren(int tableId, ChildSortQueue queue, SearcherTerms ordinals,
        JoinDocCursor cursor) throws IOException {
        this.cursor = cursor;
        this.queue = queue;
        this.tableId = tableId;
        ords = ordinals.cursor();
        offsets = ordinals.getOffsets();
    }

    /**
     * Leaves the sorted children in the queue for the caller and reports whether there are any.
     */
    protected final boolean collect(int doc) throws IOException {
        int segmentId = offsets.getSegment(doc);
        int segmentDoc = doc - offsets.getOffset(segmentId);
        // Reset clears the previous parent's children, since the queue is reused across calls.
        queue.reset();
        ords[segmentId].collect(queue, cursor, segmentDoc);
        queue.sort();
        return queue.size() > 0;
    }

    public ChildDocuments get(int doc) throws IOException {
        if (collect(doc)) {
            final LeafDocuments docs = new LeafDocuments(tableId, queue.size());
            for (int i = 0; i < queue.size(); i++) {
                docs.add(queue.doc(i));
            }
            return docs;
        } else {
            return null;
        }
    }
}
