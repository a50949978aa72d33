package com.bradato.lucene.search.collapse;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.util.FloatVector;
import com.bradato.lucene.util.SegmentOffsets;

import java.io.IOException;

/**
 * Comparator for group by.
 */
abstract class GroupByComparator {
    /** The sort for which to compare. */
    protected final SortInfo sortInfo;

    /**
     * Creates the GroupByComparator.
     * @param searcher - the searcher
     */
    public GroupByComparator(BradatoSearcher searcher) {
        // A sort state with a single slot, enough to hold the one top document compared against.
        sortInfo = new SortInfo(searcher, 1);
    }
    
    /**
     * Sets the segment.
     * @param segmentId - the segment id
     * @param segmentOffset the segment offset
     * @throws IOException If there is an error setting the segment
     */
    public abstract void setSegment(int segmentId, int segmentOffset) throws IOException;

    /**
     * Sets the top (current comparison state)
     * @param doc The top document
     * @param score The top score
     * @throws IOException If there is an error setting the state
     */
    public abstract void setTop(int doc, float score) throws IOException;
    
    /**
     * Returns true if the target document is greater than
     * the document at the current state.
     * @param segmentId - the segment id of the target
     * @param offset - the segment offset of the target
     * @param target - the target to compare
     * @param scores - the scores of the target's segment
     * @return true if the target document is greater than the current state
     * @throws IOException If there is a problem comparing
     */
    public abstract boolean greaterThan(int segmentId, int offset, int target, FloatVector scores) throws IOException;
    
    /**
     * @param offsets - maping docs to segment ids
     * @param docs - the selected child documents in each segment
     * @return the sort parameters.
     */
    public abstract DocumentSort getSort(SegmentOffsets offsets, SegmentDocs[] docs);
}
