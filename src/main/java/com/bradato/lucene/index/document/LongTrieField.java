/*
 * Indexes a long, or a double mapped to a sortable long, as trie-encoded numeric terms. Only
 * documents are recorded, with no norms, and stringValue is null. Each tokenStream call builds a
 * new NumericTokenStream and does not use the reuse argument.
 */
package com.bradato.lucene.index.document;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.NumericTokenStream;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.util.NumericUtils;

/**
 * A field for indexing a long using Lucene's trie method.
 */
public final class LongTrieField extends BradatoField {
    
    public static final int MAX_PRECISION_STEP = 64;
    private final long value;
    private final int precisionStep;
    /**
     * Set to false in the only constructor that assigns it, so storeTermVectors always returns
     * false.
     */
    private final boolean storeTermVector;

    public LongTrieField(String field, double value, int precisionStep) {
        // doubleToSortableLong keeps double order in long order, so ranges over the long terms
        // match ranges over the doubles.
        this(field, NumericUtils.doubleToSortableLong(value), precisionStep);
    }
    
    /**
     * The precision step is clamped into 1 to 64: a step of 16 gives four terms per value, and 64
     * gives a single full-precision term.
     */
    public LongTrieField(String field, long value, int precisionStep) {
        super(field);
        this.value = value;
        // Clamp and set the precision.
        this.precisionStep = Math.max(1, Math.min(MAX_PRECISION_STEP, precisionStep));
        // Term vectors are disabled by default.
        this.storeTermVector = false;
    }

    @Override
    public IndexOptions indexOptions() {
        return IndexOptions.DOCS;
    }

    @Override
    public boolean omitNorms() {
        return true;
    }
    
    @Override
    public String stringValue() {
        return null;
    }

    @Override
    public boolean tokenized() {
        return false;
    }

    @Override
    public boolean storeTermVectors() {
        return this.storeTermVector;
    }
    
    @Override
    public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) throws IOException {
        NumericTokenStream stream = new NumericTokenStream(this.precisionStep);
        stream.setLongValue(this.value);
        return stream;
    }

}
