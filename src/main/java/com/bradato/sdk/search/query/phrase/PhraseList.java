/*
 * Static helpers that the operator nodes use on their children: rewriting a list or a single child
 * through a handler, deep-copying a list, and writing a list between delimiters.
 */
package com.bradato.sdk.search.query.phrase;

import com.bradato.util.query.PhraseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Child-list work shared by the phrase operators.
 */
final class PhraseList {

    private PhraseList() {
    }

    /** Replaces each child by its rewritten form; children rewritten to null are removed. */
    static void rewrite(List<Phrase> terms, PhraseHandler handler) {
        // A child that is null, or that rewrites to null, is removed. The i-- makes the loop
        // revisit the slot the next child shifts into. For example, with [a, b, c] and b rewritten
        // to null, b is removed at i=1, i drops to 0, and the loop then checks c at index 1.
        for (int i = 0; i < terms.size(); i++) {
            Phrase p = terms.get(i);
            Phrase r = (p != null) ? p.rewrite(handler) : null;
            if (r != null) {
                terms.set(i, r);
            } else {
                terms.remove(i--);
            }
        }
    }

    static ArrayList<Phrase> clone(List<Phrase> terms) {
        ArrayList<Phrase> result = new ArrayList<Phrase>(terms.size());
        for (Phrase p : terms) {
            // Each child is copied by its own clone method, and null slots stay null.
            result.add(p != null ? p.clone() : null);
        }
        return result;
    }

    static Phrase rewrite(Phrase phrase, PhraseHandler handler) {
        return (phrase != null) ? phrase.rewrite(handler) : null;
    }

    static void append(StringBuilder buffer, String open, List<Phrase> terms, String separator, String close) {
        buffer.append(open);
        for (int i = 0; i < terms.size(); i++) {
            if (i > 0) {
                buffer.append(separator);
            }
            // Each child is written through its toString, which includes its boost and parameters.
            buffer.append(terms.get(i));
        }
        buffer.append(close);
    }
}
