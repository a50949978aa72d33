/*
 * Supplies only the operator name AND to the shared BooleanQuery base, which both constructors
 * hand the clauses to; clone just narrows the return type.
 */
package com.bradato.sdk.search.query;

import java.util.Collection;

/**
 * Matches documents that match all of its clauses.
 */
public class BooleanAndQuery extends BooleanQuery {

    private static final long serialVersionUID = 1L;

    public BooleanAndQuery(Query... clauses) {
        super(clauses);
    }

    public BooleanAndQuery(Collection<? extends Query> clauses) {
        super(clauses);
    }

    @Override
    protected String getOperator() {
        return "AND";
    }

    @Override
    public BooleanAndQuery clone() {
        return (BooleanAndQuery) super.clone();
    }
}
