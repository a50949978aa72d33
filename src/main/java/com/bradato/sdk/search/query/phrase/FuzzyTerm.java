package com.bradato.sdk.search.query.phrase;

/**
 * A term matching similar terms. Similarity is a percentage: the higher it is, the fewer edits a
 * match may need. The first prefix length characters must match exactly.
 */
public class FuzzyTerm extends PhraseTerm {

    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_SIMILARITY = 50;

    private final int similarity;
    private final int prefixLength;

    public FuzzyTerm(String text) {
        // Defaults to 50 percent similarity and no prefix that must match exactly.
        this(text, DEFAULT_SIMILARITY, 0);
    }

    public FuzzyTerm(String text, int similarity, int prefixLength) {
        super(text);
        this.similarity = similarity;
        this.prefixLength = prefixLength;
    }

    public int getSimilarity() {
        return similarity;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        appendText(buffer);
        buffer.append('~').append(similarity);
        // A zero prefix is left out, so the two forms are "abc~50" and "abc~50,2".
        if (prefixLength != 0) {
            buffer.append(',').append(prefixLength);
        }
    }
}
