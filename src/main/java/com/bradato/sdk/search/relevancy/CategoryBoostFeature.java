package com.bradato.sdk.search.relevancy;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.phrase.PhraseTerm;

import java.util.List;
import java.util.Map;

/**
 * One feature per value of a field expression (named the feature name followed by the value), 1 where the document has that value.
 */
public class CategoryBoostFeature extends RelevancyFeatureDef {

    private static final long serialVersionUID = 1L;

    private final FieldExpression field;

    public CategoryBoostFeature(String name, FieldExpression field) {
        super(name);
        this.field = field;
    }

    public FieldExpression getField() {
        return field;
    }

    @Override
    public RelevancyFeature newFeature(Map<String, List<PhraseTerm>> terms) {
        // The terms are ignored and the result is never null: the values come from the field, one
        // feature per value.
        RelevancyFeature feature = new RelevancyFeature(getName(), field);
        // Marks the feature as expanding into one feature per field value.
        feature.setCategorical(true);
        return feature;
    }
}
