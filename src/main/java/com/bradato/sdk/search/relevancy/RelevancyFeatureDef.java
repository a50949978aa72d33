package com.bradato.sdk.search.relevancy;

import com.bradato.sdk.search.query.phrase.PhraseTerm;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The definition of a relevancy feature of a feature set; each kind says how the feature's values
 * are computed for a query's results.
 */
public abstract class RelevancyFeatureDef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * The name is final and also used by the features each kind creates.
     */
    protected RelevancyFeatureDef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The feature a query's results are given, as its request asks the engine for it.
     *
     * @param terms the query's terms by the field they search
     * @return the feature, or null when the query has nothing for it to score
     */
    public abstract RelevancyFeature newFeature(Map<String, List<PhraseTerm>> terms);

    @Override
    public String toString() {
        // E.g. "FieldBoostFeature(price)".
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
