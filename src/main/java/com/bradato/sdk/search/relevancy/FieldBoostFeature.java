/*
 * A feature definition whose feature is the value of one field expression for each document. The
 * query terms are ignored, so each call returns a new feature that is not categorical.
 */
package com.bradato.sdk.search.relevancy;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.phrase.PhraseTerm;

import java.util.List;
import java.util.Map;

/**
 * The value of a field expression for each document.
 */
public class FieldBoostFeature extends RelevancyFeatureDef {

    private static final long serialVersionUID = 1L;

    private final FieldExpression field;

    public FieldBoostFeature(String name, FieldExpression field) {
        super(name);
        this.field = field;
    }

    public FieldExpression getField() {
        return field;
    }

    @Override
    public RelevancyFeature newFeature(Map<String, List<PhraseTerm>> terms) {
        // Never null, even for a query with no terms.
        return new RelevancyFeature(getName(), field);
    }
}
