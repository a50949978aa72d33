/*
 * An operator over a list of alternatives, filled in argument order by the varargs constructor.
 * Rewriting and cloning go through PhraseList, so children rewritten to null are dropped, and the
 * text form is OR(a, b, ...).
 */
package com.bradato.sdk.search.query.phrase;

import com.bradato.util.query.PhraseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches where any of its terms matches.
 */
public class PhraseOr extends Phrase {

    private static final long serialVersionUID = 1L;

    private ArrayList<Phrase> terms = new ArrayList<Phrase>();

    public PhraseOr(Phrase... terms) {
        for (Phrase t : terms) {
            addTerm(t);
        }
    }

    public void addTerm(Phrase term) {
        terms.add(term);
    }

    /**
     * Returns the live list, so changes made through it change this node.
     */
    public List<Phrase> getTerms() {
        return terms;
    }

    @Override
    protected void rewriteChildren(PhraseHandler handler) {
        PhraseList.rewrite(terms, handler);
    }

    @Override
    public PhraseOr clone() {
        PhraseOr clone = (PhraseOr) super.clone();
        clone.terms = PhraseList.clone(terms);
        return clone;
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        PhraseList.append(buffer, "OR(", terms, ", ", ")");
    }
}
