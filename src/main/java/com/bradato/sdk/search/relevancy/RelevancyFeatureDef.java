package com.bradato.sdk.search.relevancy;

import java.io.Serializable;

/**
 * The definition of a relevancy feature of a feature set; each kind says how the feature's values
 * are computed for a query's results.
 */
public abstract class RelevancyFeatureDef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    protected RelevancyFeatureDef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
