package com.bradato.lucene.index.document;

import com.bradato.lucene.analysis.TermPositionStream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.Terms;

/**
 * Uses a {@link Terms} as the value for tokenization and indexing.
 */
public final class TermVectorField extends BradatoField {
    private final Terms terms;
    private final float boost;

    /**
     *
     * @param field The field name.
     * @param terms Terms to serve as the token stream for the field when used.
     * @param boost The boost value to use for the field's norm.
     */
    public TermVectorField(String field, Terms terms, float boost) {
        super(field);
        this.terms = terms;
        this.boost = boost;
    }

    @Override
    public float boost() {
        return boost;
    }

    @Override
    public boolean tokenized() {
        return true;
    }

    @Override
    public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) {
        // The analyzer and the reuse stream are ignored; the tokens come straight from the stored
        // terms.
        return TermPositionStream.getInstance(terms);
    }

    @Override
    public IndexOptions indexOptions() {
        return IndexOptions.DOCS_AND_FREQS_AND_POSITIONS;
    }

    @Override
    public boolean storeTermVectors() {
        return true;
    }

    @Override
    public boolean storeTermVectorPositions() {
        return true;
    }

    @Override
    public boolean storeTermVectorPayloads() {
        return true;
    }

    @Override
    public boolean storeTermVectorOffsets() {
        // Offsets are stored only when the source vector has them; offsets cannot be made up.
        return terms.hasOffsets();
    }

    @Override
    public String toString() {
        return "TermVectorField(" + name() + ":" + indexOptions() + ")";
    }
}
