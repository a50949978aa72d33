/*
 * Indexes one string under the given name, recording only which documents contain it, with no
 * frequencies, positions, norms or term vectors. tokenized() reports true, but the token stream is
 * built straight from the raw value without the analyzer.
 */
package com.bradato.lucene.index.document;

import com.bradato.lucene.analysis.StringArrayStream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexOptions;

public class IndexField extends BradatoField {

    private final String value;

    public IndexField(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public boolean tokenized() {
        return true;
    }

    @Override
    public final boolean omitNorms() {
        return true;
    }

    @Override
    public IndexOptions indexOptions() {
        return IndexOptions.DOCS;
    }

    @Override
    public boolean storeTermVectors() {
        return false;
    }

    @Override
    public boolean storeTermVectorPositions() {
        return false;
    }

    @Override
    public boolean storeTermVectorOffsets() {
        return false;
    }

    @Override
    public boolean storeTermVectorPayloads() {
        return false;
    }

    @Override
    public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) {
        // The analyzer argument is not used; the value passes as given.
        return StringArrayStream.valueOf(reuse, this.value);
    }

    @Override
    public String toString() {
        return "IndexField(" + this.name() + ":" + this.value + ")";
    }

}
