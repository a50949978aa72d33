package com.bradato.util.query;

import com.bradato.sdk.search.query.phrase.Phrase;

/**
 * Visits one phrase node. {@link Phrase#rewrite(PhraseHandler)} calls it for every node of a phrase
 * tree, children first; the returned phrase replaces the node.
 */
public interface PhraseHandler {

    /**
     * Return the argument itself to leave the node as it is.
     */
    Phrase handlePhrase(Phrase phrase);
}
