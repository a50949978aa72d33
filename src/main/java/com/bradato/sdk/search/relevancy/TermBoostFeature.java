package com.bradato.sdk.search.relevancy;

/**
 * Scores how well the query's terms, each on its own, match a field.
 */
public class TermBoostFeature extends TextBoostFeature {

    private static final long serialVersionUID = 1L;

    public TermBoostFeature(String name) {
        super(name);
    }
}
