package com.bradato.sdk.search.relevancy;

import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseOr;
import com.bradato.sdk.search.query.phrase.PhraseTerm;

import java.util.List;

/**
 * Scores how well the query's terms, each on its own, match a field.
 */
public class TermBoostFeature extends TextBoostFeature {

    private static final long serialVersionUID = 1L;

    public TermBoostFeature(String name) {
        super(name);
    }

    @Override
    protected Phrase newPhrase(List<PhraseTerm> terms) {
        // Joins the terms with OR, so each term matches and scores on its own instead of as one
        // phrase.
        return new PhraseOr(terms.toArray(new Phrase[terms.size()]));
    }
}
