package com.bradato.sdk.search.relevancy;

import com.bradato.sdk.search.fields.FieldExpression;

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
}
