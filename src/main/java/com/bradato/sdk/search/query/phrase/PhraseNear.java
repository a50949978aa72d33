package com.bradato.sdk.search.query.phrase;

import com.bradato.util.query.PhraseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Terms found near each other: within distance positions, in order when ordered. An ordered
 * phrase with distance 0 is an exact phrase, in which each match-all term stands for one word.
 * The minimum is how many terms must match, 0 meaning all of them. With require-all, terms must
 * all occur (a repeated term as often as it is repeated), in any order.
 */
public class PhraseNear extends Phrase {

    private static final long serialVersionUID = 1L;

    private final boolean ordered;
    private final int distance;
    private int minimum;
    private boolean requireAll;
    /**
     * getTerms returns this list itself, so callers may change the terms in place. Null terms are
     * accepted.
     */
    private ArrayList<Phrase> terms = new ArrayList<Phrase>();

    public PhraseNear(boolean ordered, int distance) {
        this.ordered = ordered;
        this.distance = distance;
    }

    public PhraseNear(boolean ordered, int distance, Phrase... terms) {
        this(ordered, distance);
        for (Phrase t : terms) {
            addTerm(t);
        }
    }

    public void addTerm(Phrase term) {
        terms.add(term);
    }

    public List<Phrase> getTerms() {
        return terms;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public int getDistance() {
        return distance;
    }

    public boolean isExactPhrase() {
        return ordered && distance == 0;
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public boolean isRequireAll() {
        return requireAll;
    }

    public void setRequireAll(boolean requireAll) {
        this.requireAll = requireAll;
    }

    @Override
    protected void rewriteChildren(PhraseHandler handler) {
        PhraseList.rewrite(terms, handler);
    }

    @Override
    public PhraseNear clone() {
        PhraseNear clone = (PhraseNear) super.clone();
        // ordered and distance are final and copied by Object.clone; the term list is rebuilt with
        // each child cloned.
        clone.terms = PhraseList.clone(terms);
        return clone;
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        // The quoted form is used only when it says everything: an ordered distance-0 phrase with
        // no minimum and no require-all. E.g. "a b"; with minimum 1 the same phrase becomes
        // ONEAR(a, b, distance=0, minimum=1).
        if (isExactPhrase() && !requireAll && minimum == 0) {
            PhraseList.append(buffer, "\"", terms, " ", "\"");
        } else {
            // The close string is empty because the options follow the terms and the parenthesis
            // is added after them.
            PhraseList.append(buffer, (ordered ? "ONEAR(" : "NEAR(") , terms, ", ", "");
            buffer.append(", distance=").append(distance);
            if (minimum != 0) {
                buffer.append(", minimum=").append(minimum);
            }
            if (requireAll) {
                buffer.append(", requireAll");
            }
            buffer.append(')');
        }
    }
}
