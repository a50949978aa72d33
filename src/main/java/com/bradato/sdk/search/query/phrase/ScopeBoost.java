package com.bradato.sdk.search.query.phrase;

import com.bradato.util.query.PhraseHandler;

/**
 * Matches a phrase and boosts the matches that fall in a scope; the completeness boost (a
 * percentage) rewards matches that fill more of the scope.
 */
public class ScopeBoost extends Phrase {

    private static final long serialVersionUID = 1L;

    private Phrase phrase;
    private Phrase scope;
    /**
     * Final; only the phrase and scope change on rewrite.
     */
    private final int completenessBoost;

    public ScopeBoost(Phrase phrase, Phrase scope, int completenessBoost) {
        this.phrase = phrase;
        this.scope = scope;
        this.completenessBoost = completenessBoost;
    }

    public Phrase getPhrase() {
        return phrase;
    }

    /** The scope, usually a {@link ScopeTerm}. */
    public Phrase getScope() {
        return scope;
    }

    public int getCompletenessBoost() {
        return completenessBoost;
    }

    @Override
    protected void rewriteChildren(PhraseHandler handler) {
        phrase = PhraseList.rewrite(phrase, handler);
        // The phrase and the scope are rewritten separately, and either may become null.
        scope = PhraseList.rewrite(scope, handler);
    }

    @Override
    public ScopeBoost clone() {
        ScopeBoost clone = (ScopeBoost) super.clone();
        // Both children are deep-copied; the completeness boost is a final int copied by
        // Object.clone.
        clone.phrase = phrase != null ? phrase.clone() : null;
        clone.scope = scope != null ? scope.clone() : null;
        return clone;
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        // E.g. SCOPEBOOST(a, SCOPE(sentence), 50), with the scope written through its own
        // appendTo.
        buffer.append("SCOPEBOOST(").append(phrase).append(", ").append(scope).append(", ")
            .append(completenessBoost).append(')');
    }
}
