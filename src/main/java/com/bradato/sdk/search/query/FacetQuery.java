package com.bradato.sdk.search.query;

import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.util.query.QueryHandler;

/**
 * Matches documents whose facet values for a field match a term (an exact value, a range or a
 * pattern); it adds nothing to the score. The field may also be a field expression.
 */
public class FacetQuery extends Query {

    private static final long serialVersionUID = 1L;

    private String field;
    private PhraseTerm term;

    public FacetQuery(String field, PhraseTerm term) {
        this.field = field;
        this.term = term;
    }

    /** Matches one exact facet value, given as text or as a number. */
    public FacetQuery(String field, Object value) {
        // A PhraseTerm passed as an Object is used as is; any other value becomes its text, so 42
        // becomes "42" and null becomes "null".
        this(field, value instanceof PhraseTerm ? (PhraseTerm) value : new SearchTerm(String.valueOf(value)));
    }

    public String getField() {
        return field;
    }

    public PhraseTerm getTerm() {
        return term;
    }

    /**
     * No child queries: the term is not a Query, so the handler is never called.
     */
    @Override
    public Query rewriteChildren(QueryHandler handler) {
        return this;
    }

    @Override
    public FacetQuery clone() {
        FacetQuery clone = (FacetQuery) super.clone();
        clone.term = term != null ? term.clone() : null;
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        // The field is always written, so parameters need a separator.
        buffer.append("FACET(").append(field).append(':').append(term);
        closeParameters(buffer, false);
    }
}
