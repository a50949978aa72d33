package com.bradato.sdk.search.relevancy;

import com.bradato.sdk.search.query.phrase.AnchorFilter;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.query.phrase.ScopeFilter;
import com.bradato.sdk.search.query.phrase.ScopeTerm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Scores how well the query's terms match a field together, as a phrase: found within distance
 * positions (in order when ordered), with at least minimum terms, optionally within a scope and
 * rewarding completeness, with extra boosts for matches in given scopes.
 */
public class PhraseBoostFeature extends TextBoostFeature {

    private static final long serialVersionUID = 1L;

    /** A boost for phrase matches inside a scope. */
    public static class ScopeBoost implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final int boost;
        private final int completeness;

        public ScopeBoost(String name, int boost, int completeness) {
            this.name = name;
            this.boost = boost;
            this.completeness = completeness;
        }

        public String getName() {
            return name;
        }

        public int getBoost() {
            return boost;
        }

        public int getCompleteness() {
            return completeness;
        }
    }

    private boolean ordered;
    private int distance;
    private int minimum;
    private boolean completeness;
    private String scope;
    private final ArrayList<ScopeBoost> scopeBoosts = new ArrayList<ScopeBoost>();

    public PhraseBoostFeature(String name) {
        super(name);
    }

    public boolean isOrdered() {
        return ordered;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public boolean isCompleteness() {
        return completeness;
    }

    public void setCompleteness(boolean completeness) {
        this.completeness = completeness;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public List<ScopeBoost> getScopeBoosts() {
        return scopeBoosts;
    }

    public void addScopeBoost(ScopeBoost scopeBoost) {
        scopeBoosts.add(scopeBoost);
    }

    @Override
    protected Phrase newPhrase(List<PhraseTerm> terms) {
        PhraseNear near = new PhraseNear(ordered, distance, terms.toArray(new Phrase[terms.size()]));
        near.setMinimum(minimum);
        Phrase phrase = completeness ? new AnchorFilter(AnchorFilter.AnchorMode.COMPLETENESS, near) : near;
        for (ScopeBoost boost : scopeBoosts) {
            // the scope's boost is the score a match in it adds
            ScopeTerm boostScope = new ScopeTerm(boost.getName());
            boostScope.setBoost(boost.getBoost());
            phrase = new com.bradato.sdk.search.query.phrase.ScopeBoost(phrase, boostScope, boost.getCompleteness());
        }
        // outermost, so completeness and the scope boosts are judged within the scope
        return scope != null ? new ScopeFilter(scope, phrase) : phrase;
    }
}
