package com.bradato.lucene.search.collapse;

import com.bradato.lucene.search.query.BlacklistScorer;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.FloatVector;

import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * The document collector for a segment.
 * This can be created easily with SegmentDocsCollector.getSegmentDocs.
 */
public final class SegmentDocs {
    /**
     * A constant zero score for all documents.
     */
    private static final FloatVector DEFAULT_SCORES = FloatVector.valueOf(0f);
    
    /** The offset into the overall searcher of the segment. */
    private final int offset;
    
    /** The documents. */
    private final DocIdList docs;
    
    /** The blacklisted docs we do not want to display, but still keep the score. */
    private final DocIdList blacklist;
    
    /** The scores for each document. */
    private final FloatVector scores;
    
    /**
     * Constructor.
     * @param offset - the offset into the overall searcher on the segment.
     * @param docs - the collected documents.
     * @param blacklist - the blacklisted docs we do not want to display but we still want their score.
     * @param scores - the document scores.
     */
    public SegmentDocs(int offset, DocIdList docs, DocIdList blacklist, float[] scores) {
        this(offset, docs, blacklist, FloatVector.valueOf(scores));
    }
    
    /**
     * Constructor.
     * @param offset - the offset into the overall searcher on the segment.
     * @param docs - the collected documents.
     * @param blacklist - the blacklisted docs we do not want to display but we still want their score.
     * @param scores - the document scores.
     */
    public SegmentDocs(int offset, DocIdList docs, DocIdList blacklist, FloatVector scores) {
        this.offset = offset;
        this.docs = docs;
        this.blacklist = blacklist;
        this.scores = scores;
    }
    
    /**
     * @return the number of matching child documents not in the blacklist.
     */
    public long size() {
        // We only count matches not in the blacklist
        return docs.size();
    }
    
    /**
     * @return the offset into the overall searcher on the segment.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @return the collected child documents.
     */
    public DocIdList getDocuments() {
        return docs;
    }
    
    /**
     * @return the blacklisted child documents.
     */
    public DocIdList getBlacklist() {
        return blacklist;
    }
    
    /**
     * @return the child document scores.
     */
    public FloatVector getScores() {
        return scores;
    }
    
    /**
     * Returns the total scorer for the whole set of child documents
     * @param acceptDocs - the accepted docs from sampling or filtering 
     * or null if everything is acceptable
     * @return the scorer
     */
    public Scorer scorer(Bits acceptDocs) {
        // An empty segment yields no scorer at all, so callers must handle null.
        if (docs.size() > 0) {
            // The docs returned back.
            Scorer scorer = docs.scorer(acceptDocs, scores);
            // Blacklisted documents are wrapped in so they are excluded from the results while
            // their scores stay stored.
            if (blacklist != null && blacklist.size() > 0) {
                return new BlacklistScorer(
                    scorer,
                    blacklist.scorer(null));
            }
            return scorer;
        }
        return null;
    }
}
