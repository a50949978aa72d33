package com.bradato.lucene.search.collapse;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * A wrapper around a collector to sort and store
 * each group of document.
 */
abstract class GroupByCollector extends Collector {
    /** Mapping from docs to segments. */
    private final SegmentOffsets offsets;
    
    /** The comparator used for grouping. */
    protected final GroupByComparator comparator;

    /** The document collectors for each segment. */
    protected final SegmentDocsCollector[] collectors;
    
    /** The group keys. */
    protected final SearcherTerms keys;
    
    /** The selected document for each group key across all segments, or -1. */
    protected final int[] docs;
    
    /** The current ordianl cursor for the current segment. */
    protected OrdinalCursor cursor;
    
    /** Offset of the current segment into the searcher. */
    protected int offset;

    /** The current collector. */
    protected SegmentDocsCollector collector;

    /** Allocation manager for the searcher. */
    protected final Resources malloc;
    
    /**
     * Creates the GroupByCollector.
     * @param searcher - the searcher
     * @param keys - the keys
     * @param comparator - the comparator
     * @throws IOException if there is an error
     */
    public GroupByCollector(BradatoSearcher searcher, SearcherTerms keys, GroupByComparator comparator) throws IOException {
        this.keys = keys;
        this.comparator = comparator;
        malloc = searcher.getResources();
        CoreReader reader = searcher.getIndexReader();
        offsets = reader.getSegmentOffsets();
        // One slot per key plus slot 0, so a key ordinal can index the array directly; every slot
        // starts at -1 meaning no document chosen yet.
        docs = malloc.newIntArray(keys.size() + 1);
        int i = docs.length;
        while (--i >= 0) {
            docs[i] = -1;
        }
        // One collector per leaf, indexed by segment id, each sized to that segment's maxDoc so
        // local doc ids index it directly.
        collectors = new SegmentDocsCollector[reader.size()];
        for (int segmentId = 0; segmentId < collectors.length; segmentId++) {
            collectors[segmentId] = new SegmentDocsCollector(malloc, 
                                                             searcher.getSearchConfig(), 
                                                             offsets.getOffset(segmentId),
                                                             offsets.maxDoc(segmentId));
        }
    }
    
    /**
     * @return the unique keys for each group.
     */
    public final SearcherTerms getKeys() {
        return keys;
    }
    
    /**
     * @return the number of groups.
     */
    public final int getGroupCount() {
        // This is keys.size() + 1, so it counts the extra slot 0 as well as the real keys.
        return docs.length;
    }
    
    /**
     * @return the segmentId given the docId.
     */
    public final int getSegmentId(int doc) {
        return offsets.getSegment(doc);
    }
    
    /**
     * @param segmentId - the leaf.
     * @return the offset into the composite reader for the leaf.
     */
    public final int getSegmentOffset(int segmentId) {
        return offsets.getOffset(segmentId);
    }
    
    @Override
    public final void setSegment(LeafReaderContext context) throws IOException {
        // The leaf ordinal must match the segment id used to build collectors and key cursors, or
        // documents land in the wrong segment.
        int segmentId = context.ord;
        collector = collectors[segmentId];
        offset = context.docBase;
        cursor = keys.cursor(segmentId);
        // The comparator must be moved to the same segment before collect runs, since greaterThan
        // and setTop read from the current segment.
        comparator.setSegment(segmentId, offset);
    }

    /**
     * Returns the sort.
     * @param result - to hold the sort
     * @return the sort
     * @throws IOException if there is an error reading docvalues
     */
    public DocumentSort getSort(SegmentDocs[] result) throws IOException {
        return comparator.getSort(offsets, result);
    }
    
    /**
     * Returns the cardinality of the children.
     * @param result - the documents of each segment
     * @return the cadinality
     * @throws IOException if there is an error
     */
    public Cardinality getCardinality(SegmentDocs[] result) throws IOException {
        // The base collector records no children; subclasses that blacklist documents override
        // this.
        return null;
    }
    
    /**
     * Returns the documents and the children.
     * @return the documents and the children.
     */
    public SegmentDocs[] getDocuments() {
        // Each call freezes the collected state of every segment; call it only after collection is
        // finished.
        SegmentDocs[] result = new SegmentDocs[collectors.length];
        for (int i = 0; i < collectors.length; i++) {
            result[i] = collectors[i].getSegmentDocs();
        }
        return result;
    }
}
