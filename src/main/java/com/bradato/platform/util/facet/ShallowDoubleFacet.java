package com.bradato.platform.util.facet;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FilterBasedFacetRequest;
import com.bradato.sdk.search.facet.RangeFacetRequest;
import com.bradato.sdk.search.query.FacetQuery;

import java.util.Arrays;

/**
 * A shallow facet subtype for doubles
 */
public class ShallowDoubleFacet extends ShallowFacet<Double> {

    /**
     * @param schemaField the field that this shallow facet represents.
     * @param fieldName the name of this shallow facet 
     * @param docCount the number of documents represented
     */
    public ShallowDoubleFacet(SchemaField schemaField, String fieldName, int docCount) {
        super(schemaField, fieldName, docCount);
    }

    @Override
    public void addTerm(String term, int doc) {
        try {
            // Terms that do not parse as a double are ignored and add no document count.
            add(Double.parseDouble(term), doc);
        } catch (RuntimeException e) {
            // not a valid double
            return;
        }
    }

    @Override
    public FacetRequest getFacetRequest() {
        double[] values = new double[this.size()];
        // The starting values make the first key become both min and max.
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        int i = 0;
        for (double v: this.keySet()) {
            max = v > max ? v : max;
            min = v < min ? v : min;
            values[i++] = v;
        }

        // More distinct values than maxDiscreteBuckets produces one range request over min to max
        // instead of a bucket per value.
        if (values.length > this.maxDiscreteBuckets) {
            return new RangeFacetRequest(field, min, max);
        } else {
            Arrays.sort(values);
            FilterBasedFacetRequest request = new FilterBasedFacetRequest(field);
            for (double value: values) {
                // Labels are rounded to two decimals, so nearby values can share a label while
                // keeping separate queries.
                request.add(String.format("%.2f", value), new FacetQuery(field, value));
            }
            return request;
        }
    }

}
