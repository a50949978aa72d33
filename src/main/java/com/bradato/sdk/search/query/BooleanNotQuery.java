/*
 * Wraps one child query and prints as NOT(child). rewriteChildren replaces the child in place with
 * the handler's result and returns this, while clone gives the copy a cloned child through the
 * base's helper.
 */
package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;

/**
 * Matches the documents its query does not match.
 */
public class BooleanNotQuery extends Query {

    private static final long serialVersionUID = 1L;

    private Query query;

    public BooleanNotQuery(Query query) {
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
        // This mutates this query instead of building a copy, so any holder of this object sees
        // the rewritten child.
        query = handler.handleQuery(query);
        return this;
    }

    @Override
    public BooleanNotQuery clone() {
        BooleanNotQuery clone = (BooleanNotQuery) super.clone();
        clone.query = clone(query);
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append("NOT(");
        appendChild(buffer, query, indent, true);
        closeParameters(buffer, false);
    }
}
