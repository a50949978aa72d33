package com.bradato.sdk.search.facet;

/**
 * Which documents a field-expression facet is computed over.
 */
public enum ShallowMode {
    /** Every matching document. */
    POPULATION,
    /** A sample of the matching documents, of the request's facet sample size. */
    SAMPLE
}
