/*
 * Reduces totalscopefrequency to one constant. eval asks the document context for the total
 * frequency of the encoded scope term in the field. It returns a long constant, or a null long
 * when the context reports -1. rewrite replaces the expression with that constant, and
 * createArgument registers the same value as a constant argument.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.constant.ConstantLong;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.spans.ScopeSpan;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.TotalScopeFrequency;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * A rewritable factory that converts a totalscopefrequency(scope) into a constant value.
 */
public class TotalScopeFrequencyFactory extends FieldExpressionFactory<TotalScopeFrequency> {
    @Override
    public ConstantValue eval(DocumentContext context, TotalScopeFrequency input) throws IOException {
        long value= context.totalTermFreq(input.getFieldName(), new BytesRef(ScopeSpan.encodeTerm(input.getScope())));
        // -1 means no total is available; a total of 42, for example, becomes ConstantLong 42.
        if (value != -1) {
            return new ConstantLong(value);
        } else {
            return new NullValue(FieldType.LONG);
        }
    }

    @Override
    public FieldExpression rewrite(DocumentContext context, TotalScopeFrequency input) {
        try {
            return eval(context, input).toFieldExpression();
        } catch (IOException e) {
            return input;
        }
    }

    @Override
    public FieldArgument createArgument(DocumentBuilder context, TotalScopeFrequency input) throws IOException {
        // The value is computed once here rather than per document.
        return context.registerConstant(eval(context, input));
    }
}
