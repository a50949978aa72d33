package com.bradato.sdk.search.relevancy;

import com.bradato.sdk.search.fields.FieldExpression;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A feature scoring the query's terms against a text field: the field searched, the query fields
 * whose terms are used (all when empty), the score mode and an optional weight expression.
 */
public abstract class TextBoostFeature extends RelevancyFeatureDef {

    private static final long serialVersionUID = 1L;

    private String field;
    private ScoreMode scoreMode = ScoreMode.TFIDF;
    private Set<String> sourceFields = new LinkedHashSet<String>();
    private FieldExpression weight;

    protected TextBoostFeature(String name) {
        super(name);
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public ScoreMode getScoreMode() {
        return scoreMode;
    }

    public void setScoreMode(ScoreMode scoreMode) {
        this.scoreMode = scoreMode != null ? scoreMode : ScoreMode.TFIDF;
    }

    public Set<String> getSourceFields() {
        return sourceFields;
    }

    public void setSourceFields(Set<String> sourceFields) {
        this.sourceFields = sourceFields != null ? new LinkedHashSet<String>(sourceFields) : new LinkedHashSet<String>();
    }

    /** Multiplies the feature value; null for none. */
    public FieldExpression getWeight() {
        return weight;
    }

    public void setWeight(FieldExpression weight) {
        this.weight = weight;
    }
}
