package com.bradato.sdk.search.query.phrase;

/**
 * Matches a whole scope (a tagged region of the text, such as a sentence); its text is the scope
 * name, "." being the whole field value.
 */
public class ScopeTerm extends PhraseTerm {

    private static final long serialVersionUID = 1L;

    public ScopeTerm(String scope) {
        super(scope);
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        // E.g. SCOPE(.) for the whole field value; no quoting is applied to the name.
        buffer.append("SCOPE(").append(getText()).append(')');
    }
}
