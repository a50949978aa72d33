package com.bradato.sdk.search.query;

import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.WildcardTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.util.query.QueryHandler;

/**
 * Searches a field for a phrase. A null field means the schema's default search field.
 * Parameters: "fuzzy.maxTerms" (how many terms a fuzzy term may expand to).
 */
public class PhraseQuery extends Query {

    private static final long serialVersionUID = 1L;

    private String field;
    private Phrase phrase;
    /**
     * TFIDF is the default; toString writes the mode only when it differs from it.
     */
    private ScoreMode scoreMode = ScoreMode.TFIDF;

    public PhraseQuery(String field, Phrase phrase) {
        this.field = field;
        this.phrase = phrase;
    }

    /** Searches the field for one exact term. */
    public PhraseQuery(String field, String term) {
        this(field, new SearchTerm(term));
    }

    /** Searches the default search field. */
    public PhraseQuery(Phrase phrase) {
        this(null, phrase);
    }

    /** A query matching every document. */
    public static PhraseQuery matchAll() {
        return matchAll(null);
    }

    /** A query matching every document that has the field. */
    public static PhraseQuery matchAll(String field) {
        // A lone * wildcard; isMatchAll then asks the phrase whether it matches everything.
        return new PhraseQuery(field, new WildcardTerm("*"));
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Phrase getPhrase() {
        return phrase;
    }

    public void setPhrase(Phrase phrase) {
        this.phrase = phrase;
    }

    public ScoreMode getScoreMode() {
        return scoreMode;
    }

    public void setScoreMode(ScoreMode scoreMode) {
        // Null falls back to TFIDF, so getScoreMode never returns null.
        this.scoreMode = scoreMode != null ? scoreMode : ScoreMode.TFIDF;
    }

    @Override
    public boolean isMatchAll() {
        // False when there is no phrase.
        return phrase != null && phrase.isMatchAll();
    }

    @Override
    public Query rewriteChildren(QueryHandler handler) {
        return this;
    }

    @Override
    public PhraseQuery clone() {
        PhraseQuery clone = (PhraseQuery) super.clone();
        // Only the phrase needs a copy; the field and score mode are carried over by Object.clone.
        clone.phrase = phrase != null ? phrase.clone() : null;
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append("PHRASE(");
        // A null field, meaning the default search field, writes no prefix: PHRASE(term) rather
        // than PHRASE(title:term).
        if (field != null) {
            buffer.append(field).append(':');
        }
        buffer.append(phrase);
        if (scoreMode != ScoreMode.TFIDF) {
            buffer.append(", score=").append(scoreMode);
        }
        closeParameters(buffer, false);
    }
}
