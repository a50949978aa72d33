/*
 * Adds the score of a second "boost" query to the score of the base search query, without changing
 * which documents match. Scoring is layered in only when the SCORE flag is requested; otherwise
 * the plain refine weight is used. QueryBoostWeight builds a scoring weight for the boost query
 * and combines the two in normalisation, explanation and per-segment scoring. Its scorer walks the
 * search's hits and moves the boost scorer forward only as far as needed to see whether it also
 * matches the current document.
 */
package com.bradato.lucene.search.boost;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.PassThruScorer;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineQuery;
import com.bradato.lucene.search.query.RefineWeight;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * A QueryBoost adds the score of a boost query to the score of a base query.
 */
public final class QueryBoost extends RefineQuery {
    /**
     * Not final because rewrite assigns the rewritten boost query to a clone.
     */
    private BradatoQuery boost;

    public QueryBoost(BradatoQuery search, BradatoQuery boost) {
        super(search);
        this.boost = boost;
    }

    @Override
    public void extractTerms(ScoreTermCollector collector) throws IOException {
        // A zero boost contributes no score, so neither query reports terms.
        if (getBoost() != 0) {
            getSearchQuery().extractTerms(collector);
            boost.extractTerms(collector);
        }
    }

    @Override
    public void traverse(Set<QueryFlags> flags, Set<String> tables) {
        super.traverse(flags, tables);
        // The boost query gets a fresh empty flag set, so its flags do not leak into this query's
        // flags, while its tables are still collected.
        boost.traverse(EnumSet.noneOf(QueryFlags.class), tables);
    }

    public BradatoQuery getBoostQuery() {
        return boost;
    }

    @Override
    public BradatoQuery rewrite(IndexReader reader) throws IOException {
        BradatoQuery search = getSearchQuery();
        BradatoQuery searchRewrite = search.rewrite(reader);
        BradatoQuery boostRewrite = boost.rewrite(reader);
        // A boost that can never match adds nothing, so the rewritten search alone replaces this
        // query.
        if (boostRewrite instanceof NonMatchingQuery) {
            return searchRewrite;
        }
        // A copy is made only if either part changed, so an unchanged query returns itself.
        if (search != searchRewrite || boost != boostRewrite) {
            QueryBoost clone = clone();
            clone.setSearchQuery(searchRewrite);
            clone.boost = boostRewrite;
            return clone;
        } else {
            return this;
        }
    }

    @Override
    public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
        BradatoWeight weight = super.createWeight(searcher, flags);
        if (QueryFlags.SCORE.isSet(flags)) {
            return new QueryBoostWeight(searcher, weight);
        } else {
            return weight;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof QueryBoost && super.equals(other)) {
            QueryBoost q = (QueryBoost) other;
            return boost.equals(q.boost);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ boost.hashCode();
    }

    @Override
    public QueryBoost clone() {
        return (QueryBoost) super.clone();
    }

    @Override
    public String toString(String defaultField) {
        return String.format("BOOST(%s, %s)", super.toString(defaultField), boost.toString(defaultField));
    }

    /**
     * Represents a weight that finds matching scores from two queries.
     */
    private class QueryBoostWeight extends RefineWeight {
        private final BradatoWeight boostWeight;

        /** Creates a query boost weight */
        public QueryBoostWeight(IndexSearcher searcher, BradatoWeight weight) throws IOException {
            super(QueryBoost.this, weight);
            // Always built for scoring, since its only job is to contribute a score.
            boostWeight = boost.createWeight(searcher, QueryFlags.SCORE.flag());
        }

        @Override
        public QueryExplain explain() {
            return weight.explain();
        }

        @Override
        public void resolve(BradatoSearcher searcher) throws IOException {
            weight.resolve(searcher);
            boostWeight.resolve(searcher);
        }

        @Override
        public float getValueForNormalization() throws IOException {
            float sum = super.getValueForNormalization();
            sum += boostWeight.getValueForNormalization();
            // Both queries count toward the norm, scaled by the squared boost.
            return sum * getBoost() * getBoost();
        }

        @Override
        public void normalize(float norm, float topLevelBoost) {
            super.normalize(norm, topLevelBoost);
            // The boost query also receives this query's boost, in line with the squared factor
            // above.
            boostWeight.normalize(norm, topLevelBoost * getBoost());
        }

        @Override
        public Scorer scorer(LeafReaderContext context, Bits acceptDocs) throws IOException {
            Scorer scorer = weight.scorer(context, acceptDocs);
            if (scorer != null) {
                // If the boost query has no hits in this segment, the plain search scorer is
                // returned unchanged.
                Scorer boostScorer = boostWeight.scorer(context, acceptDocs);
                if (boostScorer != null) {
                    scorer = new QueryBoostScorer(scorer, boostScorer);
                }
            }
            return scorer;
        }

        @Override
        public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
            int segmentId = context.ord;
            int segmentOffset = context.docBase;
            Explanation searchExplain = weight.explain(context, acceptDocs, doc);
            Explanation boostExplain = boostWeight.explain(context, acceptDocs, doc);
            // The sum is shown only when the boost query matches; otherwise the search explanation
            // stands alone.
            if (boostExplain.isMatch()) {
                return Explanation.match(
                    searchExplain.getValue() + boostExplain.getValue(),
                    "(QUERY BOOST) sum of:",
                    Explanation.match(searchExplain.getValue(), "(SEARCH QUERY)", searchExplain),
                    Explanation.match(boostExplain.getValue(), "(BOOST QUERY)", boostExplain)
                );
            } else {
                return searchExplain;
            }
        }
    }

    /**
     * Performs the actual calculation for the score
     */
    private final static class QueryBoostScorer extends PassThruScorer {
        private final Scorer boost;
        /**
         * Last document the boost scorer advanced to; -1 means it has not moved yet.
         */
        private int boostDoc = -1;

        public QueryBoostScorer(Scorer scorer, Scorer boost) {
            super(scorer);
            this.boost = boost;
        }

        @Override
        public float score() throws IOException {
            // Advances only when behind, which requires documents to be scored in increasing
            // order; for example, with boostDoc 4 and currentDoc 10, advance may land on 12, so
            // doc 10 gets the search score only and doc 12 later gets the sum.
            if (boostDoc < currentDoc) {
                boostDoc = boost.advance(currentDoc);
            }
            if (currentDoc == boostDoc) {
                return scorer.score() + boost.score();
            } else {
                return scorer.score();
            }
        }
    }
}
