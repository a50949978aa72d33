/*
 * Wraps one boolean field expression as a leaf query that matches documents where the expression
 * is true. It has no child queries, so rewriting returns it untouched.
 */
package com.bradato.sdk.search.query;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.query.QueryHandler;

/**
 * Matches documents for which a boolean field expression is true.
 */
public class FieldExpressionQuery extends Query {

    private static final long serialVersionUID = 1L;

    private FieldExpression field;

    public FieldExpressionQuery(FieldExpression field) {
        this.field = field;
    }

    public FieldExpression getField() {
        return field;
    }

    @Override
    public Query rewriteChildren(QueryHandler handler) {
        return this;
    }

    @Override
    public FieldExpressionQuery clone() {
        FieldExpressionQuery clone = (FieldExpressionQuery) super.clone();
        // A null expression stays null. Otherwise the copy gets its own clone of the expression
        // instead of sharing the original's.
        clone.field = field != null ? field.clone() : null;
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append("FILTER(").append(field);
        closeParameters(buffer, false);
    }
}
