package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;

/**
 * Wraps a query so that parameters (such as "boost" or "GroupQuery.field", which groups the
 * matches on a field) apply to the whole of it.
 */
public class SubQuery extends Query {

    private static final long serialVersionUID = 1L;

    private Query query;

    public SubQuery(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    @Override
    public Query rewriteChildren(QueryHandler handler) {
        // The handler's result replaces the wrapped query and may be a different query object; the
        // wrapper itself is always returned.
        query = handler.handleQuery(query);
        return this;
    }

    @Override
    public SubQuery clone() {
        // super.clone() copies the field reference only, so the wrapped query is cloned separately
        // for the copy.
        SubQuery clone = (SubQuery) super.clone();
        clone.query = clone(query);
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append("QUERY(");
        appendChild(buffer, query, indent, true);
        closeParameters(buffer, false);
    }
}
