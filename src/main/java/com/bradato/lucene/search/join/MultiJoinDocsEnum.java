/*
 * Iterates the joined documents of every ordinal that a document holds in a key field. seek maps a
 * global doc to its segment and local doc, fetches that document's ordinals, and asks the join
 * cursor for each ordinal's documents. next steps the cursor and falls through to the following
 * ordinal when one runs out.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.search.join.cardinality.JoinDocCursor;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

/**
 * Resolves multiple JoinTermsPort ordinals to a Document iterator.
 */
public final class MultiJoinDocsEnum extends ChildDocs {

    private final SegmentOffsets segments;
    private final JoinDocCursor cursor;
    private final int port;

    /**
     * Integer.MAX_VALUE means no current document; doc() returns it once the enum is exhausted.
     */
    protected int nextDoc = Integer.MAX_VALUE;

    private final OrdinalCursor[] ords;
    private OrdinalCursor segment;
    /**
     * Holds the next ordinal to visit, not the current one; 0 ends the sought document's ordinals.
     */
    private int ord = 0;

    public MultiJoinDocsEnum(final SearcherTerms key, final JoinDocCursor cursor, final int port) throws IOException {
        this(key.getOffsets(), key.cursor(), cursor, port);
    }

    public MultiJoinDocsEnum(final SegmentOffsets segments, final OrdinalCursor[] key, final JoinDocCursor cursor, final int port) {
        this.segments = segments;
        this.cursor = cursor;
        this.port = port;
        this.ords = key;
    }

    @Override
    public int port() {
        return port;
    }

    @Override
    public int doc() {
        return nextDoc;
    }

    @Override
    public boolean seek(final int doc) throws IOException {

        final int segmentId = segments.getSegment(doc);
        final int segmentDoc = doc - segments.getOffset(segmentId);

        segment = ords[segmentId];
        ord = segment.seekDocument(segmentDoc);

        nextDoc = Integer.MAX_VALUE;

        return internalNext();
    }

    /**
     * Valid only after seek, which binds segment.
     */
    @Override
    public boolean next() throws IOException {
        nextDoc = cursor.next();
        return internalNext();
    }

    private boolean internalNext() throws IOException {

        while (nextDoc == Integer.MAX_VALUE) {

            if (ord == 0)
                return false;

            nextDoc = cursor.seek(ord);

            ord = segment.nextOrd();
        }

        return true;
    }

}
