package com.bradato.platform.util.facet;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FilterBasedFacetRequest;
import com.bradato.sdk.search.facet.RangeFacetRequest;
import com.bradato.sdk.search.query.FacetQuery;

import java.util.Arrays;

/**
 * A shallow facet subtype for ints
 */
public class ShallowIntegerFacet extends ShallowFacet<Integer> {

    /**
     * @param schemaField the field that this shallow facet represents.
     * @param fieldName the name of this shallow facet
     * @param docCount the number of documents represented
     */
    public ShallowIntegerFacet(SchemaField schemaField, final String fieldName, final int docCount) {
        super(schemaField, fieldName, docCount);
    }

    @Override
    public void addTerm(String term, int doc) {
        try {
            add(Integer.parseInt(term), doc);
        } catch (RuntimeException e) {
            // not a valid integer
            return;
        }
    }

    /**
     * Make a facet request based on this facet
     *
     * @return a range facet request covering all the values if there are more than the maximum
     *         number of discrete buckets, otherwise a filter based request with one bucket per value
     */
    @Override
    public FacetRequest getFacetRequest() {
        int[] values = new int[this.size()];
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        int i = 0;
        // Unboxes each key; with no keys min and max keep their start values.
        for (int v: this.keySet()) {
            max = v > max ? v : max;
            min = v < min ? v : min;
            values[i++] = v;
        }

        // More distinct values than maxDiscreteBuckets produces one range request instead of a
        // bucket per value.
        if (values.length > this.maxDiscreteBuckets) {
            return new RangeFacetRequest(field, min, max);
        } else {
            // Sorting puts the buckets in ascending value order.
            Arrays.sort(values);
            FilterBasedFacetRequest request = new FilterBasedFacetRequest(field);
            for (int value: values) {
                request.add(Integer.toString(value), new FacetQuery(field, value));
            }
            return request;
        }
    }
}
