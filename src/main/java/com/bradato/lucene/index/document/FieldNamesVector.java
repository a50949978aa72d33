/*
 * Indexes the names of a document's fields as terms of the ".fields" field. Each name is
 * lower-cased once at construction, and each is emitted as one token. Postings keep documents and
 * frequencies, with no norms and no term vectors.
 */
package com.bradato.lucene.index.document;

import com.bradato.lucene.analysis.StringArrayStream;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexOptions;

/**
 * A field used to index the (lower-cased) field names present in a document.
 */
public final class FieldNamesVector extends BradatoField {
    
    private final String[] values;

    public FieldNamesVector(List<String> values) {
        super(".fields");
        // The caller's list is left unchanged; lower-casing happens on the copied array.
        this.values = values.toArray(new String[values.size()]);
        for (int ixx = 0; ixx < this.values.length; ixx++) {
            this.values[ixx] = this.values[ixx].toLowerCase();
        }
    }

    @Override
    public IndexOptions indexOptions() {
        // Frequencies are kept, so a name that appears twice in the list counts twice for its
        // term.
        return IndexOptions.DOCS_AND_FREQS;
    }

    @Override
    public boolean omitNorms() {
        return true;
    }

    @Override
    public boolean tokenized() {
        return true;
    }

    @Override
    public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) {
        // Each field name is emitted as a single token.
        return StringArrayStream.valueOf(reuse, this.values, this.values.length);
    }

    @Override
    public boolean storeTermVectors() {
        return false;
    }

    @Override
    public boolean storeTermVectorPositions() {
        return false;
    }

}
