/*
 * Supplies only the operator name OR to the shared BooleanQuery base; the minimum clause count is
 * not kept here, and clone just narrows the return type.
 */
package com.bradato.sdk.search.query;

import java.util.Collection;

/**
 * Matches documents that match at least "minimum" (default 1) of its clauses.
 */
public class BooleanOrQuery extends BooleanQuery {

    private static final long serialVersionUID = 1L;

    public BooleanOrQuery(Query... clauses) {
        super(clauses);
    }

    public BooleanOrQuery(Collection<? extends Query> clauses) {
        super(clauses);
    }

    @Override
    protected String getOperator() {
        return "OR";
    }

    @Override
    public BooleanOrQuery clone() {
        return (BooleanOrQuery) super.clone();
    }
}
