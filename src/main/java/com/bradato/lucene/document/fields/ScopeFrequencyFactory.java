/*
 * Counts how often a scope occurs in each document. createArgument encodes the scope with
 * ScopeSpan.encodeTerm into a term on the field's search field. It then passes that term to
 * TermFrequencyProducer, which registers an integer argument filled per document. eval yields only
 * a null integer.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.spans.ScopeSpan;
import com.bradato.sdk.search.fields.ScopeFrequency;

import java.io.IOException;

import org.apache.lucene.index.Term;

/**
 * Factory for {@link ScopeFrequency}.
 */
public class ScopeFrequencyFactory extends FieldExpressionFactory<ScopeFrequency> {
    @Override
    public FieldBuffer eval(DocumentContext context, ScopeFrequency input) throws IOException {
        // this class should always be rewritten
        return new NullValue(FieldType.INTEGER);
    }

    @Override
    public FieldArgument createArgument(DocumentBuilder context, ScopeFrequency input) throws IOException {
        // The field is used without a null check, so the name must resolve to a FieldDef.
        FieldDef field= context.getFieldInfo(input.getFieldName());
        // The term lives on the search field, not on the field's own name.
        Term term= new Term(field.getSearchField(), ScopeSpan.encodeTerm(input.getScope()));
        return TermFrequencyProducer.createArgument(context, field, term);
    }
}
