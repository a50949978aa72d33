package com.bradato.lucene.search.collapse;

import com.bradato.lucene.search.SearchConfig;
import com.bradato.lucene.util.DocIdListCollector;
import com.bradato.lucene.util.FloatVector;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

/**
 * A helper class used to collect a doc and its scores for a single segment.
 */
final class SegmentDocsCollector extends FloatVector {
    /** The scores for the documents. */
    private final float[] scores;
    
    /** The matched child documents that we want to show. */
    private final DocIdListCollector docs;
    
    /** The child documents we do not want to show, but still want to know their scores. */
    private final DocIdListCollector blacklist;
    
    /** Offset into the overall searcher on this segment. */
    private final int offset;
    
    /**
     * Creates the SegmentDocsCollector.
     * @param malloc - the allocation manager used to allocate all data
     * @param config - the search config
     * @param offset - the segment offset
     * @param maxDoc - the maximum documents used to allocate scores documents
     */
    public SegmentDocsCollector(Resources malloc, SearchConfig config, int offset, int maxDoc) {
        this.offset = offset;
        // Indexed by segment-local doc id, so every doc in 0..maxDoc-1 has a slot.
        scores = malloc.newFloatArray(maxDoc);
        docs = config.newDocIdListCollector(malloc, maxDoc);
        blacklist = config.newDocIdListCollector(malloc, maxDoc);
    }
    
    /**
     * Builds the segment documents from the collected data.
     * @return the SegmentDocs with all data frozen.
     */
    public SegmentDocs getSegmentDocs() {
        // Builds a view over the same scores array, so later setScore calls would still show
        // through.
        return new SegmentDocs(offset, docs.getDocIdList(), blacklist.getDocIdList(), scores);
    }
    
    /**
     * Sets the score for the specified document
     * @param doc - the document
     * @param score - the score
     */
    public void setScore(int doc, float score) {
        scores[doc] = score;
    }
    
    /**
     * Adds the specified doc
     * @param doc - the doc to add
     * @throws IOException - if there is an error adding the document
     */
    public void add(int doc) throws IOException {
        docs.addDoc(doc);
    }
    
    /**
     * Adds the specified doc to the blacklist.
     * @param doc - The doc to add
     * @throws IOException If there is an error adding the doc
     */
    public void blacklist(int doc) throws IOException {
        blacklist.addDoc(doc);
    }
    
    @Override
    public float floatValue(int doc) {
        // Lets this collector serve as the score source for comparisons within its segment.
        return scores[doc];
    }
}
