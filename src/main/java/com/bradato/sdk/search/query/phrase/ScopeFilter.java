package com.bradato.sdk.search.query.phrase;

import com.bradato.util.query.PhraseHandler;

/**
 * Matches a phrase only within one scope (a tagged region such as a sentence). The "span"
 * parameter (default 1) is how many consecutive scopes a match may cover.
 */
public class ScopeFilter extends Phrase {

    private static final long serialVersionUID = 1L;

    /**
     * The scope is a name here, unlike ScopeBoost, whose scope is a phrase.
     */
    private final String scope;
    private Phrase phrase;

    public ScopeFilter(String scope, Phrase phrase) {
        this.scope = scope;
        this.phrase = phrase;
    }

    public String getScope() {
        return scope;
    }

    public Phrase getPhrase() {
        return phrase;
    }

    @Override
    protected void rewriteChildren(PhraseHandler handler) {
        // The scope name is final and left alone; only the phrase may change.
        phrase = PhraseList.rewrite(phrase, handler);
    }

    @Override
    public ScopeFilter clone() {
        ScopeFilter clone = (ScopeFilter) super.clone();
        clone.phrase = phrase != null ? phrase.clone() : null;
        return clone;
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        // The span parameter is not written here; toString adds it afterwards in the {...}
        // parameter list.
        buffer.append("SCOPE(").append(scope).append(", ").append(phrase).append(')');
    }
}
