package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.query.Query;

import java.io.Serializable;

/**
 * A facet bucket chosen to narrow a search: the facet, the bucket's label, and the query that
 * selects the bucket's documents.
 */
public class FacetFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String facetName;
    private final String label;
    private final Query filter;

    /**
     * None of the three is checked for null. toString then prints "null" for it.
     */
    public FacetFilter(String facetName, String label, Query filter) {
        this.facetName = facetName;
        this.label = label;
        this.filter = filter;
    }

    public String getFacetName() {
        return facetName;
    }

    public String getLabel() {
        return label;
    }

    public Query getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        return facetName + ":" + label + " " + filter;
    }
}
