/*
 * Builds a tree of child documents for one parent, pairing each joined child with the subtree that
 * the next-level collector returns for it. get turns the global doc id into a segment and
 * segment-relative id with SegmentOffsets. It then has that segment's OrdinalCursor push up to
 * limit children into the shared RecursiveCollector. The collector appends each child to the
 * TreeDocuments set up for the current call.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.join.cardinality.JoinDocCursor;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

public final class RecursiveChildren extends AttributeCollector {

    private final RecursiveCollector collector;
    private final JoinDocCursor cursor;
    private final int limit;
    private final int tableId;
    private final SegmentOffsets offsets;
    private final OrdinalCursor[] ords;

    public RecursiveChildren(int tableId, SearcherTerms ordinals, JoinDocCursor cursor,
        AttributeCollector children) throws IOException {
        // A limit of Integer.MAX_VALUE puts no cap on how many children are collected.
        this(tableId, ordinals, cursor, children, Integer.MAX_VALUE);
    }

    public RecursiveChildren(int tableId, SearcherTerms ordinals, JoinDocCursor cursor,
        AttributeCollector children, int limit) throws IOException {
        this.cursor = cursor;
        this.limit = limit;
        collector = new RecursiveCollector(children);
        this.tableId = tableId;
        ords = ordinals.cursor();
        offsets = ordinals.getOffsets();
    }


    public ChildDocuments get(int doc) throws IOException {
        try {
            collector.docs = new TreeDocuments(tableId);
            int segmentId = offsets.getSegment(doc);
            // For example, doc 150 in a segment whose offset is 100 becomes segment doc 50.
            int segmentDoc = doc - offsets.getOffset(segmentId);
            ords[segmentId].collect(collector, cursor, segmentDoc, limit);
            return collector.docs;
        } finally {
            // The collector's target is cleared even when collection throws, so no tree stays
            // referenced between calls. A later addDoc outside get would fail on the null target.
            collector.docs = null;
        }
    }

    /**
     * Callback from the ordinal cursor. It stores the current tree in docs, which get assigns
     * before each collection.
     */
    private static final class RecursiveCollector implements DocConsumer {

        private final AttributeCollector children;
        private TreeDocuments docs;

        public RecursiveCollector(AttributeCollector children) {
            this.children = children;
        }

        public void addDoc(int doc) throws IOException {
            // Each child is stored together with the result of recursing into the next level for
            // that child.
            docs.add(doc, children.get(doc));
        }
    }

}
