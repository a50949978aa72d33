/*
 * Combines the weight of the searched query with the weights of its join clauses. Flags are ORed,
 * normalization values are summed with squared boosts, and the normalized boost is pushed down to
 * both sides. Child attribute collectors are chained. For flattened queries or facet views, the
 * row enumerations of all sides are combined as a cartesian product. Subclasses decide through
 * match whether a document satisfies the join, and explain checks that before building a
 * per-clause score breakdown.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.attributes.AttributeUtils;
import com.bradato.lucene.search.attributes.CollapseAttributes;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.row.CartesianEnum;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.sdk.search.query.JoinMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.Bits;

/**
 * Abstract implementation of BradatoWeight that oversees the process of
 * weighting clauses and child queries for normalization and building iterators
 * that allows the iterators to "negotiate" the positioning of on matching join
 * documents.
 *
 * @see BradatoScorer
 * @see ClauseScorer
 * @see ClauseFilter
 */
abstract class JoinWeight extends BradatoWeight {

    private final RelationalQuery query;

    protected BradatoSearcher searcher;
    private final int queryFlags;
    /**
     * Flags handed to the clauses, derived from the query flags by getClauseFlags.
     */
    protected final int clauseFlags;

    /**
     * Weight of the parent side; every delegating method consults it before the clauses.
     */
    protected BradatoWeight weight;

    protected final BradatoQuery rootQuery;
    protected final ClauseQuery[] clauseInfos;
    protected final Clause[] clauses;
    /**
     * Sized by JoinMode: only INNER clauses count as inner, and every other mode counts as outer.
     */
    protected final Clause[] innerClauses;
    protected final Clause[] outerClauses;
    /**
     * Outer clauses that must still match once all inner ones do. For example, a minimum of 3 with
     * 1 inner clause needs 2 outer; it stays at 0 when the inner clauses alone meet the minimum.
     */
    protected final int minimumOuter;

    public JoinWeight(final BradatoSearcher searcher, final RelationalQuery query, final int flags) throws IOException {
        super(query);

        this.searcher = searcher;
        this.query = query;
        this.queryFlags = flags;
        this.clauseFlags = getClauseFlags(query, flags);
        this.clauseInfos = query.getClauses();
        this.clauses = new Clause[clauseInfos.length];

        int innerCount = 0;
        for (final ClauseQuery clause : clauseInfos) {
            if (clause.mode == JoinMode.INNER) {
                innerCount++;
            }
        }

        this.rootQuery = query.getSearchQuery();
        this.innerClauses = new Clause[innerCount];
        this.outerClauses = new Clause[clauses.length - innerCount];
        this.minimumOuter = Math.max(0, query.getMinimumClausesMustMatch() - innerCount);
    }

    @Override
    public int flags() {
        int flags = weight.flags();

        for (final Clause clause : clauses)
            flags |= clause.flags();

        return flags;
    }

    @Override
    public float getValueForNormalization() throws IOException {

        // Root value plus each clause value times its boost squared, all scaled by the query boost
        // squared. For example, root 1, one clause 2 with boost 2, and query boost 0.5 give (1 +
        // 8) * 0.25 = 2.25.
        float sum = weight.getValueForNormalization();

        for (final Clause clause : clauses) {
            sum += clause.getValueForNormalization() * clause.getBoost() * clause.getBoost();
        }
        return sum * query.getBoost() * query.getBoost();
    }

    @Override
    public void normalize(final float norm, float topLevelBoost) {

        // The query boost is folded in once here, so the root and every clause receive the same
        // combined boost and norm.
        topLevelBoost = topLevelBoost * query.getBoost();

        // send the normalized boost value to this clause.
        weight.normalize(norm, topLevelBoost);
        for (final Clause clause : clauses) {
            clause.normalize(norm, topLevelBoost);
        }
    }

    @Override
    public CollapseAttributes collapse(final BradatoSearcher searcher) throws IOException {
        return weight.collapse(searcher);
    }

    @Override
    public final AttributeCollector createChildren(final BradatoSearcher searcher) throws IOException {

        // Flattened queries use the default children collection.
        if (QueryFlags.FLATTEN.isSet(queryFlags)) {
            return super.createChildren(searcher);
        }

        // Each clause's collector is chained after the root's, in clause order.
        AttributeCollector children = weight.createChildren(searcher);

        for (final Clause clause : clauses) {
            children = AttributeUtils.chain(children, clause.createChildren(searcher));
        }

        return children;

    }

    @Override
    public final RowEnum createRows(final BradatoSearcher searcher, final RowEnum.View view) throws IOException {

        // Only flattened queries and facet views combine the rows of all clauses.
        if (!QueryFlags.FLATTEN.isSet(queryFlags) && view != RowEnum.View.FACET) {
            return weight.createRows(searcher, view);
        }

        // Sides without rows return null and are dropped, so the product spans only sides that
        // produce rows.
        final List<RowEnum> branches = new ArrayList<>();
        final RowEnum fields = weight.createRows(searcher, view);
        if (fields != null) {
            branches.add(fields);
        }

        for (final Clause clause : clauses) {
            final RowEnum child = clause.createRows(searcher, view);
            if (child != null) {
                branches.add(child);
            }
        }

        return CartesianEnum.valueOf(branches);
    }

    protected abstract boolean match(LeafReaderContext segment, int doc) throws IOException;

    @Override
    public Explanation explain(final LeafReaderContext segment, final Bits acceptDocs, final int doc) throws IOException {

        // does this subquery have a match?
        if (match(segment, doc)) {

            // does this scorer have an explaination by itself?
            Explanation detail = weight.explain(segment, acceptDocs, doc);

            final List<Explanation> details = new ArrayList<>();

            // The breakdown is built only when score explanations are requested and the parent
            // side matches; otherwise the parent's own explanation is returned unchanged.
            if (query.scoreExplain && detail.isMatch()) {

                final int docBase = segment.docBase;
                float value = detail.getValue();
                // The segment-local doc is reported with docBase added, giving the index-wide id.
                details.add(Explanation.match(detail.getValue(), "(PARENT DOC) docid=" + (doc + docBase), detail));

                for (int i = 0; i < clauses.length; i++) {
                    detail = clauses[i].explain(segment, doc);
                    if (detail.isMatch()) {
                        // Only matching clauses contribute, so the total is the parent value plus
                        // their values.
                        value += detail.getValue();
                        details.add(detail);
                    }
                }

                return Explanation.match(value, String.format("(JOIN) clauses=%d required=%d minimum=%d, sum of:", clauses.length, innerClauses.length,
                        query.minimum), details);

            }
            return detail;
        }

        return Explanation.noMatch("(NON-MATCH) No match for required JOIN clause");
    }

    /**
     * With scoring on, a zero query boost turns scoring off for the clauses; otherwise ROOT_SCORE
     * is applied according to whether the search query's own boost is non-zero.
     */
    private static int getClauseFlags(final RelationalQuery query, final int flags) {

        int clauseFlags = flags;

        if (QueryFlags.SCORE.isSet(flags)) {

            if (NumberUtils.isZero(query.getBoost())) {
                clauseFlags = QueryFlags.SCORE.unset(clauseFlags);
            } else {
                clauseFlags = QueryFlags.ROOT_SCORE.apply(clauseFlags, !NumberUtils.isZero(query.getSearchQuery().getBoost()));
            }

        }

        return clauseFlags;
    }

}
