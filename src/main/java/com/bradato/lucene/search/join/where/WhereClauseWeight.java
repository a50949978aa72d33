/*
 * Finds every root document whose join key passes the where clause, then scores those documents
 * segment by segment. resolve must run before scorer or explain. Under the query's access control,
 * it loads the join terms for the field, takes the selected key ordinals from the where clause,
 * and gets the root query's key cardinality, from the clause cache or by searching. It then sets
 * each linked root document's top-level id in one FixedBitSet. scorer walks that bitset from the
 * segment's docBase and converts ids to segment-local ones. The score is the sum of the matching
 * boost scorers, or zero when there are none.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.ClauseCache;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.acl.AccessControlContext;
import com.bradato.lucene.search.join.ClauseKey;
import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.search.join.cardinality.DocCardinalityCollector;
import com.bradato.lucene.search.join.cardinality.OrdinalBits;
import com.bradato.lucene.search.join.score.ConstantScore;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.BitSetScorer;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineWeight;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;
import com.bradato.lucene.util.resources.MemoryTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.FilteredDocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

final class WhereClauseWeight extends RefineWeight {
    private static final String CLAUSE_NAME = "WHERE_QUERY_ROOT";
    private final WhereClauseQuery query;
    private final BradatoWeight[] boosts;
    /**
     * Holds top-level document ids and stays null until resolve fills it. scorer and explain read
     * it without checking.
     */
    private FixedBitSet docs = null;
    private AccessControlContext acl;
            
    public WhereClauseWeight(AccessControlContext acl, WhereClauseQuery query, BradatoWeight weight, BradatoWeight[] boosts) throws IOException {
        super(query, weight);
        this.acl = acl;
        this.query = query;
        this.boosts = boosts;
    }

    @Override
    public int flags() {
        // When the access control context cannot be cached, NO_CACHE is added on top of the
        // inherited flags.
        return acl.cacheable() ? super.flags() : QueryFlags.NO_CACHE.set(super.flags());
    }
    
    @Override
    public float getValueForNormalization() throws IOException {
        // If there's no boost in the where clause, just do like a constant scoring query
        if(boosts.length == 0) return 1f;
        
        // With boosts present, the norm value is the sum of the boosts' own values.
        float value = 0f;
        for(BradatoWeight boost : boosts) {
            value += boost.getValueForNormalization();
        }
        return value;
    }

    @Override
    public void normalize(float norm, float topLevelBoost) {
        // The where part itself is normalized with a zero norm. Each boost instead receives the
        // outer boost multiplied by this query's boost, so a top-level boost of 2 and a query
        // boost of 3 give 6.
        super.normalize(0f, topLevelBoost);
        for(BradatoWeight boost : boosts) {
            boost.normalize(norm, topLevelBoost*getQuery().getBoost());
        }
    }

    private Cardinality getCardinality(BradatoSearcher searcher, SearcherTerms terms) throws IOException {
        // The key uses only the clause name, the field and the root query. Where clauses that
        // share a root query and field therefore reuse one cached cardinality.
        ClauseKey key = new ClauseKey(CLAUSE_NAME, terms.field(), terms.field(), query.rootQuery, true, 1);
        
        // See if we have it already
        Cardinality cacheHit = searcher.getClauseCache(key);
        if(cacheHit != null) return cacheHit;
        
        // generate it
        long startTime = System.nanoTime();
        MemoryTracker malloc = searcher.getMemoryTracker(true);
        try {
            ClauseCollector collector = new ClauseCollector(malloc, searcher, terms);            
            // Runs the root weight over the index so that ClauseCollector records the key ordinals
            // of every root match.
            searcher.search(weight, collector);
            
            Cardinality c = collector.keys.getCardinality(terms.cursor());
            long totalTime = LuceneUtils.nanosToMillis(System.nanoTime() - startTime);
            searcher.addClauseCache(key, new ClauseCache(key, malloc, c, totalTime), true);
            // The cache entry now owns the tracker. Clearing the reference stops the finally block
            // from releasing it; on an exception the tracker is released there.
            malloc = null;
            return c;
        } finally {
            if(malloc != null) malloc.release();
        }
        
    }
    
    @Override
    public QueryExplain explain() {
        return null;
    }
    
    @Override
    public void resolve(BradatoSearcher searcher) throws IOException {
        // Resolving happens once per weight; later calls reuse the bitset.
        if(docs == null) {
            // Both the join cache lookup and the root search run under this weight's access
            // control, and the previous context is restored afterwards.
            AccessControlContext previous = searcher.setAccessControl(acl);
            try {
                SearcherTerms terms = searcher.getJoinCache(query.field);
                
                // Collect the join keys
                OrdinalBits keys = query.whereClause.get(searcher, terms);
        
                // Get the cardinality of the root query
                Cardinality c = getCardinality(searcher, terms);      
        
                // Find the set of documents for which these join keys are present
                docs = new FixedBitSet(searcher.getIndexReader().maxDoc());
                // The root documents that the cardinality cursor links to the selected keys are
                // handed to RootDocCollector, which sets their top-level ids.
                keys.collect(c.cursor(), new RootDocCollector(docs));
                
                // Resolve all of the boosts
                for(BradatoWeight boost : boosts) {
                    boost.resolve(searcher);
                }
            } finally {
                searcher.setAccessControl(previous);
            }
        }
    }

    @Override
    public Scorer scorer(LeafReaderContext context, Bits acceptDocs) throws IOException {
        DocIdSetIterator iter = BitSetScorer.valueOf(docs, null, 0f);
        if(iter != null) {
            if(context.docBase > 0) {
                // Moves the iterator to the last set bit before this segment, so the next nextDoc
                // lands on the first set bit at or after docBase. For example, with docBase 100
                // and bits at 40 and 105, it advances to 40 and then yields 105.
                int prev = docs.prevSetBit(context.docBase - 1);
                if(prev > -1) iter.advance(prev);
            }
            
            if(acceptDocs != null) {
                // Skip root matches in this segment that are not accepted; ids past the segment
                // pass through so the scorer can end iteration.
                final Bits accept = acceptDocs;
                final int docBase = context.docBase;
                final int segMaxDoc = context.reader().maxDoc();
                iter = new FilteredDocIdSetIterator(iter) {
                    @Override
                    protected boolean match(int doc) {
                        // Ids are top-level, so docBase is subtracted before the accept bits are
                        // checked.
                        int segDoc = doc - docBase;
                        return segDoc >= segMaxDoc || accept.get(segDoc);
                    }
                };
            }
            
            // Gather all of the matching boosts
            List<Scorer> boostScorers = new ArrayList<>();
            for(BradatoWeight boost : boosts) {
                // Boost scorers get the same accept bits, and any boost with no scorer in this
                // segment is left out.
                Scorer boostScorer = boost.scorer(context, acceptDocs);
                if(boostScorer != null) {
                    boostScorers.add(boostScorer);
                }
            }
            if(boostScorers.size() == 0) {
                return new WhereScorer(iter, context.docBase, context.reader().maxDoc());
            } else {
                return new BoostScorer(iter, context.docBase, context.reader().maxDoc(), boostScorers);
            }
        }
        return null;
    }
    
    @Override
    public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
        // Uses the top-level id, just as the bitset built in resolve does. Boost explanations that
        // do not match add nothing to the sum.
        if(docs.get(context.docBase + doc)) {
            float sum = 0f;
            List<Explanation> details = new ArrayList<>();
            for(BradatoWeight boost : boosts) {
                Explanation e = boost.explain(context, acceptDocs, doc);
                if(e.isMatch()) {
                    sum += e.getValue();
                    details.add(e);
                }
            }
            return Explanation.match(sum, "Where Query, sum of:", details);
        } else {
            return Explanation.noMatch("Where Query, sum of:");
        }
    }

    /**
     * Converts the top-level ids from the shared iterator into segment ids by subtracting offset.
     * Any id at or past the segment's maxDoc ends iteration with Integer.MAX_VALUE. For example,
     * with offset 100 and maxDoc 50, id 120 becomes 20, while id 160 becomes 60 and ends
     * iteration.
     */
    public static class WhereScorer extends Scorer {
        
        private final DocIdSetIterator iter;
        private final int maxDoc;
        protected final int offset;
        protected int doc = -1;
        
        public WhereScorer(DocIdSetIterator iter, int offset, int maxDoc) {
            super((Weight) null);
            this.iter = iter;
            this.offset = offset;
            this.maxDoc = maxDoc;
        }

        @Override
        public long cost() {
            return iter.cost();
        }

        @Override
        public final int docID() {
            return doc;
        }

        @Override
        public float score() throws IOException {
            return 0f;
        }

        @Override
        public int freq() {
            return 1;
        }

        @Override
        public final int nextDoc() throws IOException {
            doc = iter.nextDoc() - offset;
            if(doc < maxDoc) return doc;
            return doc = Integer.MAX_VALUE;
        }

        @Override
        public final int advance(int target) throws IOException {
            // A target outside the segment ends iteration without touching the iterator.
            if(target < maxDoc) {
                doc = iter.advance(offset + target) - offset;
                return doc < maxDoc ? doc : (doc = Integer.MAX_VALUE);
            }
            return doc = Integer.MAX_VALUE;
        }
        
    }
    
    /**
     * Scores a where match as the sum of the boost scorers positioned on the same document.
     */
    private static final class BoostScorer extends WhereScorer {

        private final Scorer[] boosts;
        private float score = 0f;
        private int scoreDoc = -1;
        
        public BoostScorer(DocIdSetIterator iter, int offset, int maxDoc, List<Scorer> boosts) {
            super(iter, offset, maxDoc);
            this.boosts = boosts.toArray(new Scorer[boosts.size()]);
        }

        @Override
        public float score() throws IOException {
            // The sum is cached per document, so repeated score calls do not advance the boost
            // scorers again.
            if(doc != scoreDoc) {
                score = 0f;
                for(Scorer boost : boosts) {
                    int boostDoc = boost.docID();
                    if(boostDoc == doc) {
                        score += boost.score();
                    } else if (boostDoc < doc) {
                       if(boost.advance(doc) == doc) {
                           score += boost.score();
                       }
                    }
                }
                scoreDoc = doc;
            }
            return score;
        }
        
    }
    
    /**
     * Sets a bit for each top-level document id it receives, so duplicate ids leave the set
     * unchanged.
     */
    private static final class RootDocCollector implements DocConsumer {

        private final FixedBitSet bits;
        
        public RootDocCollector(FixedBitSet bits) {
            this.bits = bits;
        }

        @Override
        public void addDoc(int doc) {
            bits.set(doc);
        }
        
    }

    /**
     * Records, for each root document collected, its join key ordinals from the current segment's
     * cursor into a DocCardinalityCollector sized by maxOrd and the segment sizes.
     */
    private static final class  ClauseCollector extends Collector {

        private final DocCardinalityCollector keys;
        private final SearcherTerms terms;
        private OrdinalCursor current;
        private final SegmentOffsets offsets;
        private int segmentId = -1;
        private final ConstantScore scores = new ConstantScore(0f);
        
        private ClauseCollector(MemoryTracker malloc, BradatoSearcher searcher, SearcherTerms terms) {
            this.keys = new DocCardinalityCollector(malloc, 1, terms.maxOrd(), searcher.getIndexReader().getSegmentMaxDocs());
            this.terms = terms;
            this.offsets = searcher.getSegmentOffsets();
        }
        
        @Override
        public void setSegment(LeafReaderContext context) throws IOException {
            // setSegment must run before collect, because collect reads the cursor chosen here for
            // the segment.
            this.segmentId = context.ord;
            this.current = terms.cursor(segmentId);
        }

        @Override
        public void collect(int doc) throws IOException {
            // Root matches are recorded with a constant zero score.
            current.collect(keys,scores,segmentId, doc);
        }
    }

    
}
