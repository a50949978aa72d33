package com.bradato.lucene.search.collapse;

import com.bradato.lucene.document.FieldExpressions;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.util.FloatVector;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.sdk.search.Sort;

import java.io.IOException;

/**
 * The comparator for a specific order of documents.
 */
final class OrderComparator extends GroupByComparator {
    /** Backing comparator. */
    private final SortComparator comparator;
    
    /**
     * Creates the OrderComarpator.
     * @param searcher - the searcher used to get the resources
     * @param sort - the sort used for ordering.
     * @throws IOException If there is an error creating the comparator
     */
    public OrderComparator(BradatoSearcher searcher, Sort sort) throws IOException {
        super(searcher);
        comparator = FieldExpressions.getSortComparator(searcher, sortInfo, sort);
    }

    @Override
    public void setSegment(int segmentId, int segmentOffset) throws IOException {
        comparator.setSegment(segmentId, segmentOffset);
    }

    @Override
    public void setTop(int doc, float score) throws IOException {
        // Loads the document into slot 0 and makes it the top; the score argument is ignored
        // because the sort comparator reads its own values.
        comparator.set(0, doc);
        comparator.setTop(0);
    }

    @Override
    public boolean greaterThan(int segmentId, int offset, int target, FloatVector scores) throws IOException {
        // A negative comparison means the target sorts before the top, so the target wins the
        // group.
        return comparator.compareRandom(segmentId, offset, target) < 0;
    }

    @Override
    public DocumentSort getSort(SegmentOffsets offsets, SegmentDocs[] docs) {
        return new DocumentSort(offsets, comparator);
    }
}
