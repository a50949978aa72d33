package com.bradato.sdk.search.query;

/**
 * How a join clause affects its parent documents.
 */
public enum JoinMode {
    /** Parents without a matching child do not match. */
    INNER(true),
    /** Parents match with or without matching children. */
    OUTER(false);

    private final boolean required;

    private JoinMode(boolean required) {
        this.required = required;
    }

    /** True when the clause must match for the parent to match. */
    public boolean isRequired() {
        // INNER gives true and OUTER false; the value is fixed for each constant.
        return required;
    }
}
