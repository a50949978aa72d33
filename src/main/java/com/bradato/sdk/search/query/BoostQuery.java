package com.bradato.sdk.search.query;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.query.QueryHandler;

import java.util.Arrays;

/**
 * Matches the documents of its query; documents that also match the boost query score higher, and
 * the score functions, summed or multiplied as the method says, adjust the score further.
 */
public class BoostQuery extends Query {

    private static final long serialVersionUID = 1L;

    private static final FieldExpression[] NO_FUNCTIONS = new FieldExpression[0];

    /** How the score functions combine with the score. */
    public enum Method {
        SUM,
        PRODUCT
    }

    private Query query;
    private Query boostQuery;
    private FieldExpression[] scoreFunctions = NO_FUNCTIONS;
    private Method method = Method.SUM;

    /**
     * Leaves the score functions empty; the other constructor leaves the boost query null.
     */
    public BoostQuery(Query query, Query boostQuery) {
        this.query = query;
        this.boostQuery = boostQuery;
    }

    public BoostQuery(Query query, FieldExpression... scoreFunctions) {
        this.query = query;
        setScoreFunctions(scoreFunctions);
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    /** The optional query whose matches raise the score; may be null. */
    public Query getBoostQuery() {
        return boostQuery;
    }

    public void setBoostQuery(Query boostQuery) {
        this.boostQuery = boostQuery;
    }

    /** Never null: an empty array when there are no functions. */
    public FieldExpression[] getScoreFunctions() {
        return scoreFunctions;
    }

    public void setScoreFunctions(FieldExpression... scoreFunctions) {
        // Null becomes the empty array, so toString and clone never meet a null array.
        this.scoreFunctions = scoreFunctions != null ? scoreFunctions : NO_FUNCTIONS;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        // Null falls back to SUM, so getMethod never returns null.
        this.method = method != null ? method : Method.SUM;
    }

    @Override
    public Query rewriteChildren(QueryHandler handler) {
        query = handler.handleQuery(query);
        boostQuery = handler.handleQuery(boostQuery);
        return this;
    }

    @Override
    public BoostQuery clone() {
        BoostQuery clone = (BoostQuery) super.clone();
        clone.query = clone(query);
        clone.boostQuery = clone(boostQuery);
        // The array is copied, so replacing an entry in the copy leaves this query's functions
        // alone; the expressions themselves are shared.
        clone.scoreFunctions = scoreFunctions.clone();
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append("BOOST(");
        appendChild(buffer, query, indent, true);
        if (boostQuery != null) {
            appendChild(buffer, boostQuery, indent, false);
        }
        if (scoreFunctions.length != 0) {
            // Written as the method followed by the list, e.g. SUM[f, g], and only when there are
            // functions.
            appendChild(buffer, method + Arrays.toString(scoreFunctions), indent, false);
        }
        closeParameters(buffer, false);
    }
}
