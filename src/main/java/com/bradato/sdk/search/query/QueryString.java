package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;

/**
 * A query not yet parsed: its text and the language to parse it with ("simple" unless given, or
 * "advanced"). The query workflow parses it into a query tree before it reaches the engine.
 */
public class QueryString extends Query {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_LANGUAGE = "simple";

    private String queryLanguage;

    public QueryString(String queryString) {
        this(queryString, DEFAULT_LANGUAGE);
    }

    public QueryString(String queryString, String queryLanguage) {
        // The text is kept in the base query string, not in a field of its own.
        setQueryString(queryString);
        // Null falls back to "simple", so getQueryLanguage never returns null.
        this.queryLanguage = queryLanguage != null ? queryLanguage : DEFAULT_LANGUAGE;
    }

    public String getQueryLanguage() {
        return queryLanguage;
    }

    @Override
    public Query rewriteChildren(QueryHandler handler) {
        return this;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        // The text is written as is, inside quotes, e.g. QUERYSTRING(simple, "red shoes").
        buffer.append("QUERYSTRING(").append(queryLanguage).append(", \"").append(getQueryString()).append('"');
        closeParameters(buffer, false);
    }
}
