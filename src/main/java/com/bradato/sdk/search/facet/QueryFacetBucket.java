package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.query.Query;

/**
 * A bucket of a filter based facet: the documents matching one labelled query. The ordinal is the
 * position of the query in the request.
 */
public class QueryFacetBucket extends FacetBucket {

    private static final long serialVersionUID = 1L;

    private final String label;
    private final Query query;
    private final int ordinal;

    /**
     * The ordinal is the position of the query in the request and is fixed here.
     */
    public QueryFacetBucket(String label, Query query, long count, int ordinal) {
        super(count);
        this.label = label;
        this.query = query;
        this.ordinal = ordinal;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public Query getQuery() {
        return query;
    }

    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public Comparable<?> getSortValue() {
        // The ordinal keeps buckets in request order rather than ordering them by label or count.
        return Integer.valueOf(ordinal);
    }
}
