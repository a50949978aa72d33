package com.bradato.platform.util.facet;

import com.bradato.sdk.schema.SchemaField;

/**
 * A shallow facet subtype for strings
 */
public class ShallowStringFacet extends ShallowFacet<String> {

    /**
     * @param schemaField the field that this shallow facet represents.
     * @param fieldName the name of this shallow facet 
     * @param docCount the number of documents represented
     */
    public ShallowStringFacet(SchemaField schemaField, String fieldName, int docCount) {
        super(schemaField, fieldName, docCount);
    }

    @Override
    public void addTerm(String term, int doc) {
        // Strings need no parsing, so every term is counted as it is.
        add(term, doc);
    }
}
