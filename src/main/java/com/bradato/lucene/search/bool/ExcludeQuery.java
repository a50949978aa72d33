/*
 * Matches the documents of a search query that an exclude query does not match, scoring them by
 * the search query alone. The outer query holds both child queries, passes flags and terms
 * through, rewrites both children and builds an ExcludeWeight from both child weights. That weight
 * forwards normalization and resolution to both children, and per segment pairs the search scorer
 * with the exclusion scorer through SearchUtils.newReqExclScorer. valueOf builds the query only
 * when an exclusion is present and is not a NonMatchingQuery.
 */
package com.bradato.lucene.search.bool;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.SearchUtils;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.BitsScorer;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineWeight;
import com.bradato.lucene.search.query.WeightContext;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

public final class ExcludeQuery extends BradatoQuery {
    /**
     * Zero, so none of the flags given to the search side reach the exclusion weight built for a
     * BradatoSearcher.
     */
    private static final int EXCLUDE_FLAGS = 0;
    private BradatoQuery search;
    private BradatoQuery exclude;

    public ExcludeQuery(BradatoQuery search, BradatoQuery exclude) {
        this.search = search;
        this.exclude = exclude;
    }

    @Override
    public void extractTerms(ScoreTermCollector collector) throws IOException {
        // A zero boost skips term collection. The excluded query never contributes terms, since
        // its matches are removed rather than scored.
        if (getBoost() != 0f) {
            search.extractTerms(collector);
        }
    }

    @Override
    public void traverse(Set<QueryFlags> flags, Set<String> tables) {
        // The search side adds all of its flags and tables directly.
        search.traverse(flags, tables);

        // only the multi-segment requirement of the excluded query is propagated
        Set<QueryFlags> excludeFlags = EnumSet.noneOf(QueryFlags.class);
        // The excluded query fills a fresh flag set, so its other flags are dropped, but its
        // tables still go into the shared set.
        exclude.traverse(excludeFlags, tables);
        if (excludeFlags.contains(QueryFlags.MULTI_SEGMENT)) {
            flags.add(QueryFlags.MULTI_SEGMENT);
        }
    }

    /**
     * Get the search query for this exclude.
     *
     * @return the searchQuery
     */
    public BradatoQuery getSearchQuery() {
        return search;
    }

    /**
     * Set the search query for this exclude.
     *
     * @param value the searchQuery to set
     */
    public void setSearchQuery(BradatoQuery value) {
        search = value;
    }

    /**
     * Get the exclude query for this exclude.
     *
     * @return the excludeQuery
     */
    public BradatoQuery getExcludeQuery() {
        return exclude;
    }

    /**
     * Set the exclude query for this exclude.
     *
     * @param value the excludeQuery to set
     */
    public void setExcludeQuery(BradatoQuery value) {
        exclude = value;
    }

    @Override
    public BradatoQuery rewrite(IndexReader reader) throws IOException {
        BradatoQuery sr = search.rewrite(reader);
        BradatoQuery er = exclude.rewrite(reader);
        // Reference comparison: when neither child changed, this instance itself is returned and
        // no clone is made.
        if (sr == search && er == exclude) {
            return this;
        }
        // Otherwise a clone takes the rewritten children, and the fields of this instance stay as
        // they were.
        ExcludeQuery clone = clone();
        clone.setSearchQuery(sr);
        clone.setExcludeQuery(er);
        return clone;
    }

    @Override
    public ExcludeQuery clone() {
        return (ExcludeQuery) super.clone();
    }

    @Override
    public String toString(String field) {
        StringBuilder buffer = new StringBuilder();
        // A search printing as x and an exclusion printing as y give AND(x, NOT(y)).
        buffer.append("AND(");
        buffer.append(search.toString(field));
        buffer.append(", NOT(");
        buffer.append(exclude.toString(field));
        buffer.append("))");
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        // XOR of the child hashes, so swapping search and exclude gives the same hash; equals
        // still tells the two apart by position.
        return ObjectUtils.hashCode(search) ^ ObjectUtils.hashCode(exclude);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ExcludeQuery && super.equals(other)) {
            ExcludeQuery o = (ExcludeQuery) other;
            return ObjectUtils.equals(search, o.search) && ObjectUtils.equals(exclude, o.exclude);
        }
        return false;
    }

    public static BradatoQuery valueOf(BradatoQuery search, BradatoQuery exclude) {
        // A missing exclusion, or a NonMatchingQuery, removes nothing, so the search query is
        // returned as is instead of being wrapped.
        if (exclude == null || exclude instanceof NonMatchingQuery) {
            return search;
        }
        return new ExcludeQuery(search, exclude);
    }

    @Override
    public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
        // The search weight gets the caller's flags, while the exclusion gets 0 because it only
        // filters documents.
        BradatoWeight weight = search.createWeight(searcher, flags);
        BradatoWeight excludeWeight = exclude.createWeight(searcher, 0);
        return new ExcludeWeight(weight, excludeWeight);
    }

    public BradatoWeight createWeight(BradatoSearcher searcher, int flags) throws IOException {
        BradatoWeight weight = search.createWeight(searcher, flags);
        // Same split as above, but the exclusion weight is built with WeightContext.getInstance()
        // and EXCLUDE_FLAGS.
        BradatoWeight excludeWeight = exclude.createWeight(searcher, WeightContext.getInstance(), EXCLUDE_FLAGS);
        return new ExcludeWeight(weight, excludeWeight);
    }

    /**
     * Pairs the search weight, held by RefineWeight as weight, with the exclusion weight; every
     * score comes from the search side.
     */
    private class ExcludeWeight extends RefineWeight {
        private final BradatoWeight excludeWeight;

        public ExcludeWeight(BradatoWeight weight, BradatoWeight excludeWeight) {
            super(ExcludeQuery.this, weight);
            this.excludeWeight = excludeWeight;
        }

        @Override
        public float getValueForNormalization() throws IOException {
            // The exclusion's value is requested but not part of the result. Only the search value
            // counts, times the squared boost: a search value of 4 with boost 0.5 gives 4 × 0.25 =
            // 1.
            excludeWeight.getValueForNormalization();
            return weight.getValueForNormalization() * ExcludeQuery.this.getBoost() * ExcludeQuery.this.getBoost();
        }

        @Override
        public void normalize(float norm, float topLevelNorm) {
            // The boost is folded into the top-level norm once, and both children receive the same
            // pair: topLevelNorm 2 with boost 3 passes 6 to each.
            topLevelNorm *= ExcludeQuery.this.getBoost();
            weight.normalize(norm, topLevelNorm);
            excludeWeight.normalize(norm, topLevelNorm);
        }

        @Override
        public QueryExplain explain() {
            QueryExplain clause = weight.explain();
            QueryExplain excludeClause = excludeWeight.explain();
            // With no exclusion explanation, the search explanation stands alone, even if it is
            // null.
            if (excludeClause == null) {
                return clause;
            }
            QueryExplain exclude = new QueryExplain();
            exclude.add("name", "not");
            exclude.add("query", excludeClause);
            // The not node is joined with the search explanation under an and node; without a
            // search explanation the not node is returned by itself.
            if (clause != null) {
                QueryExplain explain = new QueryExplain();
                explain.add("name", "and");
                explain.add("clauses", clause, exclude);
                return explain;
            } else {
                return exclude;
            }
        }

        @Override
        public void resolve(BradatoSearcher searcher) throws IOException {
            // Both children are resolved against the same searcher, the search side first.
            weight.resolve(searcher);
            excludeWeight.resolve(searcher);
        }

        @Override
        public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
            Scorer scorer = weight.scorer(segment, acceptDocs);
            // The exclusion scorer is built only when the search side has a scorer for this
            // segment; otherwise the segment yields nothing.
            if (scorer != null) {
                Scorer excludeScorer = excludeWeight.scorer(segment, acceptDocs);
                if (excludeScorer instanceof BitsScorer) {
                    // the exclusion matches every accepted document, so nothing remains
                    Bits excludeBits = ((BitsScorer)excludeScorer).bits();
                    if (excludeBits == null || excludeBits == acceptDocs) {
                        return null;
                    }
                }
                // An exclusion with no scorer removes nothing here, so the search scorer is
                // returned unchanged.
                if (excludeScorer == null) {
                    return scorer;
                }
                // Otherwise the search scorer and the exclusion scorer are combined by
                // SearchUtils.newReqExclScorer, search first.
                return SearchUtils.newReqExclScorer(scorer,excludeScorer);
            } else {
                return null;
            }
        }

        @Override
        public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
            // Per-document explanations come from the search weight alone; the exclusion is not
            // part of them.
            return weight.explain(context, acceptDocs, doc);
        }
    }
}
