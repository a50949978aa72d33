package com.bradato.platform.util.facet;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.util.BradatoDateFormat;

import java.util.Date;

/**
 * A shallow facet subtype for dates
 */
public class ShallowDateFacet extends ShallowFacet<String> {

    /**
     * @param schemaField the field that this shallow facet represents.
     * @param fieldName the name of this shallow facet 
     * @param docCount the number of documents represented
     */
    public ShallowDateFacet(SchemaField schemaField, String fieldName, int docCount) {
        super(schemaField, fieldName, docCount);
    }

    @Override
    public void addTerm(String term, int doc) {
        Date value = null;
        try {
            // A term that cannot be parsed is skipped without being counted.
            value = BradatoDateFormat.parse(term);
        } catch (RuntimeException e) {
            // not a valid date
            return;
        }

        // canonical representation.
        add(BradatoDateFormat.format(value), doc);
    }

    @Override
    public FacetRequest getFacetRequest() {
        DateFacetRequest request = new DateFacetRequest(field);
        // Caps the date facet at 60 buckets.
        request.setMaxBuckets(60);

        return request;
    }
}
