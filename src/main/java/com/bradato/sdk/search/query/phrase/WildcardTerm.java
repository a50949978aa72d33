package com.bradato.sdk.search.query.phrase;

/**
 * A term with wildcards: '*' for any characters, '?' for one character. A term of only '*'
 * matches everything.
 */
public class WildcardTerm extends PhraseTerm {

    private static final long serialVersionUID = 1L;

    public WildcardTerm(String text) {
        super(text);
    }

    @Override
    public boolean isMatchAll() {
        String text = getText();
        // Empty text is not match-all, even though it holds no character other than '*'.
        if (text == null || text.length() == 0) {
            return false;
        }
        // Any run of stars counts, so "**" matches everything too.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '*') {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        appendText(buffer);
    }
}
