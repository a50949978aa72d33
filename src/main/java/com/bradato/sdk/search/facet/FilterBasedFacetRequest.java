package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.query.Query;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A facet whose buckets are given as queries: each label counts the matching documents that also
 * match its query. Buckets keep the order in which they were added.
 */
public class FilterBasedFacetRequest extends FacetRequest implements Iterable<Map.Entry<String, Query>> {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion order gives the buckets their order. Adding a label again replaces its query but
     * keeps its first position, and the size does not grow.
     */
    private final LinkedHashMap<String, Query> filters = new LinkedHashMap<String, Query>();

    public FilterBasedFacetRequest(String name) {
        super(name);
    }

    public void add(String label, Query filter) {
        // A label added again replaces the earlier query.
        filters.put(label, filter);
    }

    public int size() {
        return filters.size();
    }

    @Override
    public Iterator<Map.Entry<String, Query>> iterator() {
        return filters.entrySet().iterator();
    }
}
