/*
 * Indexes an int, or a float mapped to a sortable int, as trie-encoded numeric terms. The
 * precision step sets how many terms each value produces. Only documents are recorded, with no
 * norms or term vectors, and stringValue is null.
 */
package com.bradato.lucene.index.document;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.NumericTokenStream;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.util.NumericUtils;

/**
 * A field for indexing an int using Lucene's
 * trie method.
 */
public final class IntTrieField extends BradatoField {
    
    public static final int MAX_PRECISION_STEP = 32;
    
    private final int value;
    private final int precisionStep;

    public IntTrieField(String field, float value, int precisionStep) {
        // floatToSortableInt keeps float order in int order, so ranges over the int terms match
        // ranges over the floats.
        this(field, NumericUtils.floatToSortableInt(value), precisionStep);
    }
    
    /**
     * The precision step is clamped into 1 to 32: 0 becomes 1 and 40 becomes 32. A step of 32
     * gives one full-precision term, and a step of 8 gives four.
     */
    public IntTrieField(String field, int value, int precisionStep) {
        super(field);
        this.value = value;
        // Clamp and set the precision.
        this.precisionStep = Math.max(1, Math.min(MAX_PRECISION_STEP, precisionStep));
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
        return false;
    }
    
    @Override
    public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) throws IOException {
        NumericTokenStream stream = numericTokenStream(reuse, this.precisionStep);
        // The value is set every time a stream is requested.
        stream.setIntValue(this.value);
        return stream;
    }

}
