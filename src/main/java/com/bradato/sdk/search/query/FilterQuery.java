/*
 * Pairs a scoring query with a filter that only narrows the matches. Both are child queries, so
 * rewriting, cloning and printing each handle the query first and the filter second.
 */
package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;

/**
 * Matches the documents of the query that also match the filter; only the query adds to the
 * score.
 */
public class FilterQuery extends Query {

    private static final long serialVersionUID = 1L;

    private Query query;
    private Query filter;

    public FilterQuery(Query query, Query filter) {
        this.query = query;
        this.filter = filter;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public Query getFilter() {
        return filter;
    }

    public void setFilter(Query filter) {
        this.filter = filter;
    }

    @Override
    public Query rewriteChildren(QueryHandler handler) {
        query = handler.handleQuery(query);
        // The handler may return null for either child; the result is stored as it comes back.
        filter = handler.handleQuery(filter);
        return this;
    }

    @Override
    public FilterQuery clone() {
        FilterQuery clone = (FilterQuery) super.clone();
        clone.query = clone(query);
        clone.filter = clone(filter);
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append("FILTER(");
        // The query is written as the first child, so it gets no leading separator. The filter
        // follows after a comma.
        appendChild(buffer, query, indent, true);
        appendChild(buffer, filter, indent, false);
        closeParameters(buffer, false);
    }
}
