/*
 * Builds a query that reads document IDs line by line from a URL, looks each up in every segment's
 * ".id" terms, and caches the matching documents in the searcher's filter cache. createWeight
 * checks the cache first; on a miss it streams lines into Buffer, which batches keys and skips
 * those every segment's bloom filter rejects. On flush it sorts the batch and seeks each segment's
 * terms, feeding postings to a FilterDocsCollector. The result is saved with its build time and
 * wrapped in SavedFilterWeight, which scores from it at a constant value.
 */
package com.bradato.lucene.search.filter;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.SegmentCaches;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.ConstantWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.BloomFilter;
import com.bradato.lucene.util.resources.MemoryTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * A query matching the documents whose IDs are listed, one per line, in the content at a URI. The matching
 * documents are collected once when {@link #createWeight creating a Weight} and kept in the searcher's filter cache.
 */
public class SavedFilterQuery extends BradatoQuery {
    /**
     * The key array starts at this size and doubles when full; 1024 doubled six times reaches
     * 65536, so it never grows past MAX_BUFFER_SIZE.
     */
    private static final int INIT_BUFFER_SIZE = 1024;
    /**
     * Once this many keys are buffered, add flushes them before taking the next one, which bounds
     * the memory used per batch.
     */
    private static final int MAX_BUFFER_SIZE = 64 * 1024;
    /**
     * Must be non-null: hashCode, equals and explain dereference both fields.
     */
    private final String uri;
    private final String uuid;

    /**
     * Creates a new instance of this class.
     * @param uri The URI to read the document IDs from
     * @param uuid The UUID for the filter
     * 
     */
    public SavedFilterQuery(String uri, String uuid) {
        this.uri = uri;
        this.uuid = uuid;
    }

    @Override
    public void extractTerms(ScoreTermCollector collector) throws IOException {
        // Nothing to do here - this weight does not generate scoring terms
    }

    @Override
    public void traverse(Set<QueryFlags> flags, Set<String> tables) {
    }

    /**
     * The searcher is adapted with BradatoSearcher.valueOf before the private overload does the
     * work.
     */
    @Override
    public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
        return createWeight(BradatoSearcher.valueOf(searcher), flags);
    }

    private BradatoWeight createWeight(BradatoSearcher searcher, int flags) throws IOException {
        // The cache is keyed on this query, so equals decides reuse: the same uri with a different
        // uuid builds a separate entry.
        FilterDocs cacheHit = searcher.getFilterCache(this);
        if (cacheHit != null) {
            return new SavedFilterWeight(cacheHit);
        }
        long startNanos = System.nanoTime();
        // Ownership of the tracker passes to the cache once saveFilterDocs runs; nulling it
        // afterwards stops the finally block releasing it, while any earlier exception does
        // release it.
        MemoryTracker resources = searcher.getMemoryTracker(true);
        try {
            FilterDocsCollector collector = new FilterDocsCollector(resources, searcher.getIndexReader());
            Buffer buffer = new Buffer(collector, searcher.getIndexReader());
            URL url = new URL(uri);
            InputStream input = url.openStream();
            // A null stream adds no IDs, but flush and caching still run.
            if (input != null) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
                    try {
                        String line = reader.readLine();
                        while (line != null) {
                            // Blank lines are skipped rather than looked up.
                            if (line.length() != 0) {
                                buffer.add(line);
                            }
                            line = reader.readLine();
                        }
                    } finally {
                        reader.close();
                    }
                } finally {
                    input.close();
                }
            }
            // Flushes the last partial batch; without this, IDs added after the last full flush
            // would never be collected.
            buffer.flush();
            FilterDocs result = collector.get();
            long totalNanos = System.nanoTime() - startNanos;
            searcher.saveFilterDocs(resources, this, result, totalNanos);
            resources = null;
            return new SavedFilterWeight(result);
        } finally {
            if (resources != null) {
                resources.release();
            }
        }
    }

    /**
     * Batches indexed IDs and resolves them against each segment in sorted order, so each
     * segment's TermsEnum is sought in ascending order.
     */
    private static class Buffer {
        private final CoreReader reader;
        private final FilterDocsCollector sink;
        /**
         * An entry is null for a segment without ".id" terms, and that segment is skipped
         * everywhere.
         */
        private final TermsEnum[] termsEnums;
        private final PostingsEnum[] reuse;
        /**
         * An entry may be null, meaning every key is looked up in that segment without a
         * pre-check.
         */
        private final BloomFilter[] bloom;
        /**
         * Key objects stay in their slots after a flush or a rejection and are updated in place,
         * so they are allocated once per slot.
         */
        private BloomFilter.Key[] terms = new BloomFilter.Key[INIT_BUFFER_SIZE];
        private int count = 0;

        public Buffer(FilterDocsCollector sink, CoreReader reader) throws IOException {
            this.sink = sink;
            this.reader = reader;

            termsEnums = new TermsEnum[reader.size()];
            reuse = new PostingsEnum[termsEnums.length];
            bloom = new BloomFilter[termsEnums.length];
            for (int i=0; i<termsEnums.length; i++) {
                Terms segmentTerms = reader.getSegment(i).reader().terms(".id");
                if (segmentTerms != null) {
                    termsEnums[i] = segmentTerms.iterator();
                    bloom[i] = SegmentCaches.valueOf(reader.getSegment(i)).getBloomFilter();
                }
            }
        }

        public void add(String id) throws IOException {
            // Flushing resets count to zero, so the slot written below is always within the array.
            if (count == MAX_BUFFER_SIZE) {
                flush();
            } else if (count == terms.length) {
                terms = Arrays.copyOf(terms, terms.length * 2);
            }
            if (terms[count] == null) {
                terms[count] = new BloomFilter.Key();
            }
            terms[count].update(LuceneUtils.toIndexedId(id));
            // count advances only if at least one segment could hold the key; otherwise the slot
            // is overwritten by the next call. For example, with two segments whose bloom filters
            // both reject the key, the ID is dropped here.
            for (int i=0; i<bloom.length; i++) {
                if (termsEnums[i] != null && (bloom[i] == null || bloom[i].contains(terms[count]))) {
                    ++count;
                    return;     // We found a matching segment - we can stop searching
                }
            }
        }

        public void flush() throws IOException {
            if (count == 0) return;

            // Sorting lets each segment seek forward only; the break on END relies on this order,
            // since no later key can then be present.
            Arrays.sort(terms, 0, count);
            for (int i=0; i<termsEnums.length; i++) {
                TermsEnum termsEnum = termsEnums[i];
                if (termsEnum != null) {
                    BloomFilter segmentBloom = bloom[i];
                    // The collector is told the segment first because the doc IDs it receives are
                    // local to that segment.
                    sink.setSegment(this.reader.getSegment(i));
                    for (int j=0; j<count; j++) {
                        // The bloom check is repeated per segment, because add only confirmed that
                        // some segment might hold the key.
                        if (segmentBloom == null || segmentBloom.contains(terms[j])) {
                            // Try to seek to the next match. If seekCeil returns FOUND, there is a document
                            TermsEnum.SeekStatus status = termsEnum.seekCeil(terms[j].term);
                            if (status == TermsEnum.SeekStatus.END) {
                                break;  // We've reached the end - no more matches.
                            } else if (status == TermsEnum.SeekStatus.FOUND) {
                                // Flags of 0 request postings without frequencies or positions;
                                // the previous enum for this segment is offered for reuse.
                                PostingsEnum docs = termsEnum.postings(null, reuse[i], 0);
                                int docid = docs.nextDoc();
                                while (docid != DocIdSetIterator.NO_MORE_DOCS) {
                                    sink.collect(docid);
                                    docid = docs.nextDoc();
                                }
                                reuse[i] = docs;
                            }
                            // Else we're not at the end and there was no exact match - nothing to do.
                        }
                    }
                }
            }
            // Only the count is reset; the key objects are kept for the next batch.
            count = 0;
        }
    }

    /**
     * Uses only uri; this stays consistent with equals, which requires equal uri.
     */
    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof SavedFilterQuery) {
            SavedFilterQuery o = (SavedFilterQuery)other;
            return uri.equals(o.uri) && uuid.equals(o.uuid);
        }
        return false;
    }

    @Override
    public String toString(String defaultField) {
        // The uuid is not shown, so two distinct queries can print the same.
        return "SAVEDFILTER(" + uri + ")";
    }

    @Override
    public SavedFilterQuery clone() {
        return (SavedFilterQuery)super.clone();
    }

    /**
     * BradatoWeight subclass for a saved filter.
     */
    private final class SavedFilterWeight extends ConstantWeight {
        /**
         * The document set shared with the filter cache entry.
         */
        private final FilterDocs docs;

        /**
         * Creates a new instance of this class.
         * @throws IOException if an I/O error occurs.
         */
        public SavedFilterWeight(FilterDocs docs) throws IOException {
            // The query's boost becomes the constant score of every match.
            super(SavedFilterQuery.this, SavedFilterQuery.this.getBoost());
            
            this.docs = docs;
        }
        
        @Override
        public QueryExplain explain() {
            QueryExplain explain = new QueryExplain();
            explain.add("name", "savedfilter");
            explain.add("uri", uri);
            if (uuid.length() != 0) {
                explain.add("uuid", uuid);
            }
            // Reports how many documents the filter holds.
            explain.add("docs", docs.size());
            return explain;
        }

        @Override
        public void resolve(BradatoSearcher searcher) throws IOException {
            // Nothing to do here - the documents are already collected
        }

        @Override
        public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
            // Every matching document in the segment scores getValue(); acceptDocs is passed
            // through to the scorer.
            return docs.bits(segment).scorer(acceptDocs, getValue());
        }
        
        @Override
        public Explanation explain(LeafReaderContext segment, Bits acceptDocs, int doc) throws IOException {
            // A document matches only if advancing the segment's scorer lands exactly on it; a
            // null scorer means nothing in the segment matches.
            DocIdSetIterator iter = scorer(segment, acceptDocs);
            if (iter != null && iter.advance(doc) == doc) {
                return super.explain(segment, acceptDocs, doc);
            }
            return explainNoMatch(doc);
        }
    }
}
