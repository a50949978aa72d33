package com.bradato.sdk.search.relevancy;

import com.bradato.sdk.search.fields.BinaryMathExpression;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.PhraseScore;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseTerm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
        // Null falls back to TFIDF, so the score mode is never null.
        this.scoreMode = scoreMode != null ? scoreMode : ScoreMode.TFIDF;
    }

    public Set<String> getSourceFields() {
        return sourceFields;
    }

    public void setSourceFields(Set<String> sourceFields) {
        // Copies the set; null gives an empty set, which means the terms of every query field are
        // used.
        this.sourceFields = sourceFields != null ? new LinkedHashSet<String>(sourceFields) : new LinkedHashSet<String>();
    }

    /** Multiplies the feature value; null for none. */
    public FieldExpression getWeight() {
        return weight;
    }

    public void setWeight(FieldExpression weight) {
        this.weight = weight;
    }

    /** The phrase the query's terms make. */
    protected abstract Phrase newPhrase(List<PhraseTerm> terms);

    /**
     * The score, in the score mode, of the phrase the terms of the source fields make on the field,
     * times the weight; null when the query has no terms on the source fields.
     */
    @Override
    public RelevancyFeature newFeature(Map<String, List<PhraseTerm>> terms) {
        List<PhraseTerm> used = new ArrayList<PhraseTerm>();
        for (Map.Entry<String, List<PhraseTerm>> e : terms.entrySet()) {
            // An empty source set takes every entry; otherwise only the listed query fields count.
            if (sourceFields.isEmpty() || sourceFields.contains(e.getKey())) {
                for (PhraseTerm term : e.getValue()) {
                    used.add(term.clone());
                }
            }
        }
        if (used.isEmpty()) {
            // No feature when no term is left, e.g. when the query has terms only in fields
            // outside the source set.
            return null;
        }
        // The terms follow the order of the map, then the order of each field's list.
        PhraseScore score = new PhraseScore(field, newPhrase(used));
        score.setScoreMode(scoreMode);
        // With a weight the feature value is score times weight; without one it is the plain
        // score.
        return new RelevancyFeature(getName(), weight != null
            ? new BinaryMathExpression(BinaryMathExpression.Method.MULTIPLY, score, weight) : score);
    }
}
