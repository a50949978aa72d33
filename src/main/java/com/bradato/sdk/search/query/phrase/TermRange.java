/*
 * A leaf holding two optional bounds and a flag for each saying whether it is inclusive. Its term
 * text is always null, and a range with both bounds null reports itself as matching everything.
 */
package com.bradato.sdk.search.query.phrase;

/**
 * Matches the terms between two bounds; a null bound leaves that side open, and a range open on
 * both sides matches everything.
 */
public class TermRange extends PhraseTerm {

    private static final long serialVersionUID = 1L;

    private final String lowerTerm;
    private final String upperTerm;
    private final boolean includeLower;
    private final boolean includeUpper;

    public TermRange(String lowerTerm, String upperTerm, boolean includeLower, boolean includeUpper) {
        // The bounds take the place of term text, so the base class is given null.
        super(null);
        this.lowerTerm = lowerTerm;
        this.upperTerm = upperTerm;
        this.includeLower = includeLower;
        this.includeUpper = includeUpper;
    }

    public String getLowerTerm() {
        return lowerTerm;
    }

    public String getUpperTerm() {
        return upperTerm;
    }

    public boolean isIncludeLower() {
        return includeLower;
    }

    public boolean isIncludeUpper() {
        return includeUpper;
    }

    @Override
    public boolean isMatchAll() {
        return lowerTerm == null && upperTerm == null;
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        // Inclusive bounds use brackets, exclusive ones braces, and a missing bound is written as
        // *. For example, lower "a" inclusive and upper null exclusive give [a TO *}.
        buffer.append(includeLower ? '[' : '{').append(lowerTerm != null ? lowerTerm : "*").append(" TO ")
            .append(upperTerm != null ? upperTerm : "*").append(includeUpper ? ']' : '}');
    }
}
