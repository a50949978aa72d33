/*
 * Counts facet matches per term from a compressed bit set; a term's entries lie between
 * offsets[termId] and offsets[termId + 1], so offsets holds one more entry than there are terms.
 * numDocs streams that range through one reused BulkNumDocs, so calls on one instance must not
 * overlap.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.WAH64BitSet;

import org.apache.lucene.util.FixedBitSet;

public final class BitSetFacetDocs extends FacetDocs {
    private final DocIdList filter;
    private final int[] offsets;
    private final WAH64BitSet data;
    private final BulkNumDocs numDocs = new BulkNumDocs();

    public BitSetFacetDocs(int[] offsets, WAH64BitSet data) {
        this(offsets, data, null);
    }

    private BitSetFacetDocs(int[] offsets, WAH64BitSet data, DocIdList filter) {
        this.offsets = offsets;
        this.data = data;
        this.filter = filter;
    }

    @Override
    public FacetDocs filter(DocIdList filter) {
        // The copy shares offsets and data; only the filter differs.
        return new BitSetFacetDocs(offsets, data, filter);
    }

    @Override
    public long numValues(int termId) {
        return data.numDocs(0, filter, offsets[termId], offsets[termId + 1]);
    }

    @Override
    public long numDocs(FixedBitSet blacklist, int termId, FacetTerms terms) {
        // Reset the shared collector; reusing one blacklist across terms counts each doc once
        // overall, e.g. with doc 5 already set, a term hitting docs 3 and 5 adds 1 doc but 2
        // values.
        numDocs.blacklist = blacklist;
        numDocs.numDocs = 0;
        numDocs.numValues = 0;
        data.collect(filter, 0, numDocs, offsets[termId],  offsets[termId + 1]);
        // Statistics are recorded only for terms with at least one value.
        if (numDocs.numValues != 0) {
            terms.addStatistics(termId, numDocs.numValues);
        }
        return numDocs.numDocs;
    }

    /**
     * Collects documents and terms but does not call the child collector. It
     * only checks if the doc is blacklisted. If not it adds the doc to the
     * blacklist and increments the count.
     */
    private static final class BulkNumDocs implements DocIdList.BulkDocCollector {
        private FixedBitSet blacklist;
        private long numDocs;
        private long numValues;

        @Override
        public void collect(int startDoc, int endDoc, int freq) {
            for (int doc = startDoc; doc < endDoc; doc++) {
                collect(doc, freq);
            }
        }

        @Override
        public void collect(int doc, int freq) {
            if (!blacklist.get(doc)) {
                numDocs++;
                blacklist.set(doc);
            }
            numValues += freq;
        }
    }
}
