package com.bradato.lucene.index.document;

import com.bradato.lucene.schema.FieldDef;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexableField;

/**
 * An {@link IndexableField} indexed under a field definition's search field that takes its
 * boost and token stream from another {@link IndexableField}.
 */
public final class CompositeIndexField extends AbstractIndexField {

    private final IndexableField value;

    /**
     * Indexed under the definition's search field rather than the field's own name; the boost and
     * tokens still come from the wrapped field.
     */
    public CompositeIndexField(FieldDef field, IndexableField value) {
        super(field.getSearchField(), field.getProperties(), false);
        this.value = value;
    }

    @Override
    public float boost() {
        return this.value.boost();
    }
    
    @Override
    public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) throws IOException {
        // The analyzer and reuse stream are passed straight through, so analysis is whatever the
        // wrapped field does.
        return this.value.tokenStream(analyzer, reuse);
    }

    @Override
    public String toString() {
        return "CompositeIndexField(" + this.name() + ":include(" + value + "))";
    }

}
