/*
 * Builds an AND query from converted clauses, unwrapping wrapper queries so each part is sent to
 * its own place. Plain clauses go to the clause array, negated parts to a DisjunctionBuilder, and
 * real-time-field queries to a nested ConjunctionBuilder. Zone restrictions are intersected into
 * one ZoneFilter, and post filters and boosts go into lists. getQuery rebuilds the wrappers around
 * the combined conjunction in a fixed order. Because it appends clauses to the builder's own
 * state, it is called once, after all add calls.
 */
package com.bradato.lucene.search.bool;

import com.bradato.lucene.search.boost.FieldBoost;
import com.bradato.lucene.search.boost.QueryBoost;
import com.bradato.lucene.search.filter.FilterDocsQuery;
import com.bradato.lucene.search.filter.PostFilterQuery;
import com.bradato.lucene.search.filter.SavedFilterQuery;
import com.bradato.lucene.search.join.JoinFieldUtils;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.rtf.RealTimeFieldQuery;
import com.bradato.lucene.search.zone.ZoneFilter;
import com.bradato.lucene.search.zone.ZoneFilterQuery;
import com.bradato.lucene.search.zone.ZoneQuery;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.BooleanAndQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.util.ArrayUtil;

public final class ConjunctionBuilder extends BooleanQueryBuilder {

    /**
     * Only the first clauseCount slots are used. The array can be longer than that.
     */
    private BradatoQuery[] clauses;
    private int clauseCount = 0;
    private ZoneFilter zoneFilter = null;
    private DisjunctionBuilder notClauses = null;
    private ConjunctionBuilder rtfClauses = null;
    /**
     * Sum of the boosts of all real-time-field queries, applied to the one combined real-time
     * query.
     */
    private float rtfSumBoost = 0f;
    private List<FieldExpression> fieldFilters = null;
    private List<BradatoQuery> queryBoosts = null;
    private List<FieldExpression> fieldBoosts = null;
    private final BooleanScoreMode scoreMode;

    public ConjunctionBuilder() {
        this(10);
    }

    public ConjunctionBuilder(int capacity) {
        clauses = new BradatoQuery[capacity];
        scoreMode = BooleanScoreMode.DEFAULT;
    }

    public ConjunctionBuilder(BooleanAndQuery query) {
        clauses = new BradatoQuery[query.size()];
        scoreMode = BooleanScoreMode.valueOf(query);
    }

    public void add(BradatoQuery query) {
        add(query, false);
    }

    public void addQueryBoost(BradatoQuery query) {
        addQueryBoost(query, false);
    }

    /**
     * Filter clauses are wrapped in a FilterDocsQuery, and any query boosts inside them are
     * dropped.
     */
    public void addQueryFilter(BradatoQuery query) {
        add(query, true);
    }

    public void addFieldBoost(FieldExpression field) {
        if (field != null) {
            fieldBoosts = fieldBoosts == null ? new ArrayList<FieldExpression>() : fieldBoosts;
            fieldBoosts.add(field);
        }
    }

    /**
     * The filter flag is carried into every recursive call, so wrappers nested under a filter stay
     * filters.
     */
    private void add(BradatoQuery query, boolean filter) {
        if (query instanceof ZoneFilterQuery) {
            final ZoneFilterQuery q = (ZoneFilterQuery) query;
            add(q.getSearchQuery(), filter);
            addZoneFilter(q.getZoneFilter());
        } else if (query instanceof NegationQuery) {
            final NegationQuery q = (NegationQuery) query;
            addExcludeQuery(q.getSearchQuery(), filter);
        } else if (query instanceof ExcludeQuery) {
            final ExcludeQuery q = (ExcludeQuery) query;
            add(q.getSearchQuery(), filter);
            addExcludeQuery(q.getExcludeQuery(), filter);
        } else if (query instanceof PostFilterQuery) {
            final PostFilterQuery q = (PostFilterQuery) query;
            add(q.getSearchQuery(), filter);
            addFieldFilter(q.getFilter());
        } else if (query instanceof FilterDocsQuery) {
            final FilterDocsQuery q = (FilterDocsQuery) query;
            // The inner query is re-added in filter mode, so it is wrapped again if it is a plain
            // clause.
            add(q.getSearchQuery(), true);
        } else if (query instanceof QueryBoost) {
            final QueryBoost q = (QueryBoost) query;
            add(q.getSearchQuery(), filter);
            addQueryBoost(q.getBoostQuery(), filter);
        } else if (query instanceof ZoneQuery) {
            // A ZoneQuery adds no clause, only its zone restriction. getQuery brings back a
            // ZoneQuery if nothing else matches.
            addZoneFilter(((ZoneQuery) query).getZoneFilter());
        } else if (query instanceof RealTimeFieldQuery) {
            addRealTime((RealTimeFieldQuery) query);
        } else if (query instanceof NonMatchingQuery) {
            addNonMatching((NonMatchingQuery) query);
        } else if (query instanceof ConjunctionQuery) {
            final ConjunctionQuery q = (ConjunctionQuery) query;
            // Nested conjunctions are flattened only when they combine scores the same way. A MAX
            // conjunction inside a DEFAULT builder stays one clause.
            if (q.scoreMode == scoreMode) {
                for (int i = 0; i < q.clauses.length; ++i) {
                    add(q.clauses[i], filter);
                }
            } else {
                addClause(query);
            }
        } else if (query instanceof SavedFilterQuery) {
            // Saved filters are added as they are, even in filter mode.
            addClause(query);
        } else if (filter) {
            addClause(new FilterDocsQuery(query, 0f));
        } else {
            addClause(query);
        }
    }

    public void addExcludeQuery(BradatoQuery query) {
        addExcludeQuery(query, false);
    }

    /**
     * Boost wrappers are removed, because excluded documents are never scored. Excluding a
     * negation, NOT(NOT q), adds q as a positive clause.
     */
    public void addExcludeQuery(BradatoQuery query, boolean filter) {
        if (query instanceof QueryBoost) {
            final QueryBoost q = (QueryBoost) query;
            addExcludeQuery(q.getSearchQuery(), filter);
        } else if (query instanceof NegationQuery) {
            final NegationQuery q = (NegationQuery) query;
            add(q.getSearchQuery(), filter);
        } else if (query instanceof FilterDocsQuery) {
            final FilterDocsQuery q = (FilterDocsQuery) query;
            addExcludeQuery(q.getSearchQuery(), true);
        } else if (query instanceof FieldBoost) {
            final FieldBoost q = (FieldBoost) query;
            addExcludeQuery(q.getSearchQuery(), filter);
        } else if (query instanceof NonMatchingQuery) {
            addZoneFilter(new ZoneFilter("*"));
        } else {
            // Excluded queries are collected in one disjunction, sized from the clause slots still
            // free plus one.
            notClauses = notClauses == null ? new DisjunctionBuilder(clauses.length - clauseCount + 1) : notClauses;
            if (filter) {
                notClauses.add(new FilterDocsQuery(query, 0f));
            } else {
                notClauses.add(query);
            }
        }
    }

    private void addQueryBoost(BradatoQuery query, boolean filter) {
        // Boosts are ignored under a filter and when null.
        if (!filter && query != null) {
            queryBoosts = queryBoosts == null ? new ArrayList<BradatoQuery>() : queryBoosts;
            queryBoosts.add(query);
        }
    }

    public void addFieldFilter(FieldExpression field) {
        if (field != null) {
            fieldFilters = fieldFilters == null ? new ArrayList<FieldExpression>() : fieldFilters;
            fieldFilters.add(field);
        }
    }

    private void addClause(BradatoQuery query) {
        if (clauses.length == clauseCount) {
            // Grows with headroom using Lucene's oversize, at 8 bytes per element, so repeated
            // adds do not copy on every call.
            clauses = Arrays.copyOf(clauses, ArrayUtil.oversize(clauses.length + 1, 8));
        }
        clauses[clauseCount] = query;
        ++clauseCount;
    }

    private void addNonMatching(NonMatchingQuery query) {
        // The not-indexed variant is dropped entirely, and a second NonMatchingQuery is skipped so
        // the conjunction holds at most one.
        if (query.isNotIndexed()) {
            return;
        }
        for (int i = 0; i < clauseCount; ++i) {
            if (clauses[i] instanceof NonMatchingQuery) {
                return;
            }
        }
        addClause(query);
    }

    private void addRealTime(RealTimeFieldQuery query) {
        if (rtfClauses == null) {
            rtfClauses = new ConjunctionBuilder(clauses.length - clauseCount + 1);
        }
        rtfClauses.add(query.getQuery());
        rtfSumBoost += query.getBoost();
    }

    private void addZoneFilter(ZoneFilter filter) {
        // Each new filter narrows the zones already collected.
        zoneFilter = filter.intersect(zoneFilter);
    }

    public BradatoQuery getQuery() {
        // Exclusions are built first, before getQuery adds any more clauses.
        BradatoQuery exclude = notClauses != null ? notClauses.getQuery() : null;
        if (rtfClauses != null) {
            final RealTimeFieldQuery rtf = new RealTimeFieldQuery(rtfClauses.getQuery());
            rtf.setBoost(rtfSumBoost);
            addClause(rtf);
        }
        // An intersection that leaves no zones cannot match, so it becomes a non-matching clause
        // instead of a zone wrapper.
        if (zoneFilter != null && zoneFilter.size() == 0) {
            addNonMatching(NonMatchingQuery.getInstance());
            zoneFilter = null;
        }
        // With no positive clause, the first available restriction becomes the clause: the negated
        // exclusions, then the zone query, then a non-matching query. Its source is then cleared
        // so it is not applied twice. For example, only NOT a becomes NegationQuery(a) with no
        // ExcludeQuery wrapper.
        if (clauseCount == 0) {
            if (exclude != null) {
                addClause(new NegationQuery(exclude));
                exclude = null;
            } else if (zoneFilter != null) {
                addClause(new ZoneQuery(zoneFilter));
                zoneFilter = null;
            } else if (fieldFilters == null) {
                addClause(NonMatchingQuery.getNotIndexed());
            } else {
                addClause(NonMatchingQuery.getInstance());
            }
        }
        // Wrappers are applied from the inside out: exclusions, post filters, zone filter, query
        // boosts, and field boosts outermost.
        BradatoQuery query = getSearchQuery();
        query = ExcludeQuery.valueOf(query, exclude);
        if (fieldFilters != null && fieldFilters.size() > 0) {
            query = new PostFilterQuery(query, JoinFieldUtils.toConjunction(fieldFilters));
        }
        query = ZoneFilterQuery.valueOf(query, zoneFilter);
        if (queryBoosts != null && queryBoosts.size() > 0) {
            // One boost query is used directly, and several are combined into a SUM disjunction.
            if (queryBoosts.size() == 1) {
                query = new QueryBoost(query, queryBoosts.get(0));
            } else {
                query = new QueryBoost(query, DisjunctionQuery.valueOf(queryBoosts, BooleanScoreMode.SUM));
            }
        }
        if (fieldBoosts != null && fieldBoosts.size() > 0) {
            query = new FieldBoost(query, fieldBoosts.toArray(new FieldExpression[fieldBoosts.size()]));
        }
        return query;
    }

    private BradatoQuery getSearchQuery() {
        // A single clause is returned without a wrapper. Otherwise the array is trimmed to
        // clauseCount, so for example capacity 4 holding 3 clauses becomes a 3-element copy with
        // no null slots.
        if (clauseCount == 1) {
            return clauses[0];
        } else if (clauses.length != clauseCount) {
            return new ConjunctionQuery(scoreMode, Arrays.copyOf(clauses, clauseCount));
        } else {
            return new ConjunctionQuery(scoreMode, clauses);
        }
    }

}
