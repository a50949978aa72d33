/*
 * Matches every document in segments that belong to chosen zones and gives each the same score,
 * derived from the boost and the query norm. The filter-only constructor sets boost zero, so zone
 * matches add nothing to the score unless a boost is given. An empty zone set becomes
 * NonMatchingQuery through valueOf and rewrite. The weight's scorer covers the segment's accepted
 * documents, and explain breaks the same constant into boost and queryNorm.
 */
package com.bradato.lucene.search.zone;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.index.ZoneReader;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.BitsScorer;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.QueryExplain;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.ToStringUtils;

/**
 * Matches all documents in all segments of the specified zones.
 */
public final class ZoneQuery extends BradatoQuery {

    protected final ZoneFilter filter;
    
    public ZoneQuery (final String... zones) {
        this(new ZoneFilter(zones));
    }

    /**
     * Constructs a query that matches all documents in all segments of a particular zone with the specified boost. 
     */
    public ZoneQuery (final String zone, final float boost) {
        // The filter holds just this one zone; passing ALL_ZONES makes it match every segment.
        this.filter = new ZoneFilter(zone);
        setBoost(boost);
    }

    public ZoneQuery (final ZoneFilter filter) {
        this.filter = filter;
        // Zero boost: matches contribute no score.
        setBoost(0.0f);
    }

    public static BradatoQuery valueOf(final ZoneFilter filter) {
        if (filter.size() == 0) {
            return NonMatchingQuery.getInstance();
        }
        return new ZoneQuery(filter);
    }

    public boolean match(final String zone) {
        // True when the zone is listed or the filter contains ALL_ZONES.
        return filter.contains(zone);
    }

    public ZoneFilter getZoneFilter() {
        return filter;
    }

    @Override
    public void extractTerms(final ScoreTermCollector collector) throws IOException {
        // A zone query contributes no scoring terms.
    }
    
    @Override
    public final void traverse(Set<QueryFlags> flags, Set<String> tables) {
        // noop
    }
    
    @Override
    public BradatoQuery rewrite(IndexReader reader) throws IOException {
        // An empty filter can never match; a non-empty one has no sub-queries, so it needs no
        // rewriting.
        if (filter.size() == 0) {
            return NonMatchingQuery.getInstance();
        }
        return this;
    }

    @Override
    public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
        return new ZoneQueryWeight();
    }

    @Override
    public int hashCode() {
        // The filter joins the base hash so that equal queries, which must have equal filters,
        // hash alike.
        return super.hashCode() ^ filter.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof ZoneQuery && super.equals(other)) {
            final ZoneQuery o = (ZoneQuery) other;
            return filter.equals(o.filter);
        }
        return false;
    }

    public String toString(final String defaultField) {
        return filter.toString() + ToStringUtils.boost(getBoost());
    }

    private final class ZoneQueryWeight extends BradatoWeight {

        /**
         * Set by normalize and read by getValue and explain; until normalize runs it stays 0, so
         * every score would be 0.
         */
        private float queryNorm;

        public ZoneQueryWeight() {
            super(ZoneQuery.this);
        }

        public float getValue() {
            // Constant per-document score: boost 2 with queryNorm 0.25 gives 0.5 for every
            // matching document.
            return ZoneQuery.this.getBoost() * queryNorm;
        }

        @Override
        public float getValueForNormalization() {
            // The squared boost feeds the query-norm computation whose result later arrives in
            // normalize.
            return ZoneQuery.this.getBoost() * ZoneQuery.this.getBoost();
        }

        @Override
        public void normalize(final float norm, final float topLevelBoost) {
            // Folds the enclosing query's boost into the stored norm; norm 0.5 and topLevelBoost 2
            // give queryNorm 1.
            queryNorm = norm * topLevelBoost;
        }

        @Override
        public QueryExplain explain() {
            // Null because this query gathers no counters or timings to report.
            return null;
        }

        @Override
        public void resolve(BradatoSearcher searcher) throws IOException {
        }

        @Override
        public Scorer scorer(final LeafReaderContext segment, final Bits acceptDocs) throws IOException {
            if (ZoneQuery.this.filter.contains(segment)) {
                // Segments in a listed zone match as a whole: BitsScorer gets acceptDocs, the
                // segment's maxDoc and the constant score.
                return BitsScorer.valueOf(acceptDocs, segment.reader().maxDoc(), getValue());
            }
            return null;
        }

        @Override
        public Explanation explain(final LeafReaderContext segment, final Bits acceptDocs, final int doc) throws IOException {
            final float boost = ZoneQuery.this.getBoost();
            final String zoneName = ZoneReader.getZone(segment);
            if (ZoneQuery.this.filter.contains(segment)) {
                // The explanation's shape follows the boost: zero gives a bare 0 match, one lists
                // only queryNorm as a factor, and any other value lists both boost and queryNorm.
                if (NumberUtils.isZero(boost)) {
                    // The filter's toString(zone) yields "*:*" for a match-all filter, otherwise
                    // ".zone:" plus the segment's zone name.
                    return Explanation.match(0.0f, ZoneQuery.this.filter.toString(zoneName));
                }
                if (NumberUtils.isOne(boost)) {
                    return Explanation.match(getValue(), ZoneQuery.this.filter.toString(zoneName) + ", product of:", Explanation.match(queryNorm, "queryNorm"));
                }
                return Explanation.match(getValue(), ZoneQuery.this.filter.toString(zoneName) + ", product of:", 
                        Explanation.match(ZoneQuery.this.getBoost(), "boost"), 
                        Explanation.match(queryNorm, "queryNorm"));
            }
            return explainNoMatch(doc);
        }
    }

}
