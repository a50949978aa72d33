/*
 * Matches the accepted documents of a segment that the wrapped query does not match, giving each
 * one the constant value of a ConstantWeight built from this query's boost. The wrapped query's
 * weight is built without flags and only removes documents. NegationWeight starts from a
 * BitsScorer over the accepted documents and pairs it with the wrapped scorer through
 * SearchUtils.newReqExclScorer. Flags, rewriting, explanation and resolution all pass through to
 * the single wrapped query.
 */
package com.bradato.lucene.search.bool;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.SearchUtils;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.BitsScorer;
import com.bradato.lucene.search.query.ConstantWeight;
import com.bradato.lucene.search.query.QueryExplain;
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

public final class NegationQuery extends BradatoQuery {
    /**
     * Zero, so the caller's flags never reach the wrapped query's weight.
     */
    private static final int EXCLUDE_FLAGS = 0;
    private BradatoQuery query;

    public NegationQuery(BradatoQuery exclude) {
        this.query = exclude;
    }

    @Override
    public void traverse(Set<QueryFlags> flags, Set<String> tables) {
        // only the multi-segment requirement of the negated query is propagated
        Set<QueryFlags> excludeFlags = EnumSet.noneOf(QueryFlags.class);
        // The wrapped query's tables still go into the shared set.
        query.traverse(excludeFlags, tables);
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
        // Returns the negated query, the only child.
        return query;
    }

    /**
     * Set the search query for this exclude.
     *
     * @param value the searchQuery to set
     */
    public void setSearchQuery(BradatoQuery value) {
        query = value;
    }

    @Override
    public BradatoQuery rewrite(IndexReader reader) throws IOException {
        // A clone takes the rewritten child only when rewriting returned a different instance;
        // otherwise this instance is returned.
        BradatoQuery rewrite = query.rewrite(reader);
        if (rewrite != query) {
            NegationQuery clone = clone();
            clone.query = rewrite;
            return clone;
        }
        return this;
    }

    @Override
    public NegationQuery clone() {
        return (NegationQuery) super.clone();
    }

    @Override
    public String toString(String field) {
        StringBuilder buffer = new StringBuilder();
        // A wrapped query printing as x gives NOT(x).
        buffer.append("NOT(");
        buffer.append(query.toString(field));
        buffer.append(")");
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        // Hash of the child alone, consistent with equals, which also requires equal child
        // queries.
        return ObjectUtils.hashCode(query);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof NegationQuery && super.equals(other)) {
            NegationQuery o = (NegationQuery) other;
            return ObjectUtils.equals(query, o.query);
        }
        return false;
    }

    @Override
    public void extractTerms(ScoreTermCollector collector) throws IOException {
        // a negation contributes no scoring terms
    }

    @Override
    public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
        // Flags are not forwarded, because the wrapped query only decides which documents to drop
        // and the score comes from NegationWeight.
        return new NegationWeight(query.createWeight(searcher, 0));
    }

    public BradatoWeight createWeight(BradatoSearcher searcher, int flags) throws IOException {
        return new NegationWeight(query.createWeight(searcher, WeightContext.getInstance(), EXCLUDE_FLAGS));
    }

    /**
     * Constant-score weight built with this query's boost; it keeps the wrapped weight only to
     * subtract its matches.
     */
    private class NegationWeight extends ConstantWeight {
        private final BradatoWeight weight;

        public NegationWeight(BradatoWeight weight) {
            super(NegationQuery.this, NegationQuery.this.getBoost());
            this.weight = weight;
        }

        @Override
        public QueryExplain explain() {
            QueryExplain clause = weight.explain();
            // A null child explanation leaves the negation unexplained too, rather than producing
            // an empty not node.
            if (clause != null) {
                QueryExplain explain = new QueryExplain();
                explain.add("name", "not");
                explain.add("query", clause);
                return explain;
            } else {
                return null;
            }
        }

        @Override
        public void resolve(BradatoSearcher searcher) throws IOException {
            weight.resolve(searcher);
        }

        @Override
        public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
            // Scores the segment's accepted documents, below its maxDoc, with the weight's
            // constant value; when valueOf returns null, the segment yields nothing.
            Scorer match = BitsScorer.valueOf(acceptDocs, segment.reader().maxDoc(), getValue());
            if (match != null) {
                Scorer scorer = weight.scorer(segment, acceptDocs);
                // Without a scorer the wrapped query removes nothing here, so every document of
                // the constant scorer remains.
                if (scorer == null) {
                    return match;
                }
                // A wrapped scorer equal to the constant scorer would remove every document, so
                // null is returned.
                if (match.equals(scorer)) {
                    return null;
                }
                // Otherwise the constant scorer goes first into SearchUtils.newReqExclScorer, with
                // the wrapped scorer second.
                return SearchUtils.newReqExclScorer(match, scorer);
            } else {
                return null;
            }
        }

        @Override
        public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
            // Delegated unchanged to the wrapped query's weight.
            return weight.explain(context, acceptDocs, doc);
        }
    }
}
