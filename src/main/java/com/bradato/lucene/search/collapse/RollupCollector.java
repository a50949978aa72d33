package com.bradato.lucene.search.collapse;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.search.join.cardinality.DocCardinality;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

/**
 * The collector that collapses documents.
 */
class RollupCollector extends GroupByCollector {
    /** How many have been added to the blacklist. */
    private final int[] counts;
    
    /**
     * Total number of documents blacklisted across all groups; sizes the children buffer.
     */
    private int blacklistCount = 0;
    
    /**
     * Create the RollupCollector.
     * @param searcher - the searcher
     * @param keys - the unique keys
     * @param comparator - the documents to keep
     * @throws IOException If there is an error allocating data
     */
    public RollupCollector(BradatoSearcher searcher, SearcherTerms keys, GroupByComparator comparator) throws IOException {
        super(searcher, keys, comparator);
        counts = malloc.newIntArray(getGroupCount());
    }

    @Override
    public void collect(int doc) throws IOException {
        // We only care about collapsing each group down to a single document
        int key = cursor.seekDocument(doc);
        // Global doc id, stored in docs so the winner can later be traced back to its segment.
        int nextDoc = offset + doc;
        float score = scorer.score();
        // Scores are kept even for blacklisted documents so they can still contribute their score.
        collector.setScore(doc, score); // Just store the scores all the time
        
        // Key 0 means no group value, so the document is kept without collapsing.
        if (key == 0) {
            collector.add(doc);
        } else {
            int previousDoc = docs[key];
            if (previousDoc >= 0) {
                // This is not the first match of this collapse key
                counts[key]++;
                blacklistCount++;
                int pseg = getSegmentId(previousDoc);
                int poffset = getSegmentOffset(pseg);
                // Converts the previous winner's global id to a local id within its own segment.
                int pdoc = previousDoc - poffset;
                comparator.setTop(doc, score);
                // The previous segment's collector supplies the scores of its documents.
                if (comparator.greaterThan(pseg, poffset, pdoc, collectors[pseg])) {
                    // The current doc now ranks first, so keep it
                    docs[key] = nextDoc;
                    collector.add(doc);
                    // Now blacklist the previous doc
                    collectors[pseg].blacklist(pdoc);
                } else {    
                    // The current doc does not rank first, so blacklist it
                    collector.blacklist(doc);
                }
                
            } else {
                // First match
                docs[key] = nextDoc;
                collector.add(doc);
            }
        }
    }
    
    @Override
    public Cardinality getCardinality(SegmentDocs[] segments) throws IOException {
        // Convert the counts to offsets and find the total number of docs
        int offset = 0;
        // Turns per-key counts into start offsets in place, e.g. counts 2,0,3 become 0,2,2; after
        // this counts no longer holds counts. Slot 0 is skipped because ungrouped documents are
        // never blacklisted.
        for (int i = 1; i < counts.length; i++) {
            int nextOffset = offset + counts[i];
            counts[i] = offset;
            offset = nextOffset;
        }
    
        // The buffer holds exactly the blacklisted documents, one per recorded counts increment.
        ChildrenCollector collector = new ChildrenCollector(malloc.newIntArray(blacklistCount), counts);
        for (int i = 0; i < segments.length; i++) {
            SegmentDocs docs = segments[i];
            // Each segment needs its own key cursor and offset before its blacklist is walked.
            collector.cursor = keys.cursor(i);
            collector.offset = docs.getOffset();
            docs.getBlacklist().get(collector);
        }
        // By this point each counts entry has moved to the end of its key's range.
        return new DocCardinality(1, counts, collector.children);
    }
    
    /**
     * The DocIdList collector class used to build the child docs.
     */
    private static final class ChildrenCollector implements DocIdList.BulkDocCollector {
        /** The buffer where child doc ids are stored. */
        private final int[] children;
        
        /** The keys to doc offsets. */
        private final int[] counts;
        
        /** The segment offset. */
        private int offset;
        
        /** The seeker for the current segment. */
        private OrdinalCursor cursor;
        
        /**
         * Create the ChildrenCollector.
         * @param children - the child documents.
         * @param counts - the offsets into the child docs.
         */
        public ChildrenCollector(int[] children, int[] counts) {
            this.children = children;
            this.counts = counts;
        }

        @Override
        public void collect(int doc, int freq) {
            int key = cursor.seekDocument(doc);
            // Writes into the key's next free position and advances it, so children end up grouped
            // by key.
            children[counts[key]] = offset + doc;
            counts[key]++;
        }

        @Override
        public void collect(int startDoc, int endDoc, int freq) {
            for (int i = startDoc; i < endDoc; i++) {
                collect(i, freq);
            }
        }
    }
}
