/*
 * A leaf whose text is a regular expression, written between slashes with no quoting or escaping.
 */
package com.bradato.sdk.search.query.phrase;

/**
 * A term matching a regular expression.
 */
public class RegexTerm extends PhraseTerm {

    private static final long serialVersionUID = 1L;

    public RegexTerm(String pattern) {
        super(pattern);
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        buffer.append('/').append(getText()).append('/');
    }
}
