/*
 * A leaf for one exact term, written as its text, quoted when it holds spaces or quotes.
 */
package com.bradato.sdk.search.query.phrase;

/**
 * An exact term.
 */
public class SearchTerm extends PhraseTerm {

    private static final long serialVersionUID = 1L;

    public SearchTerm(String text) {
        super(text);
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        appendText(buffer);
    }
}
