/*
 * Handles QueryScore expressions: eval yields only a null float, while createArgument hands the
 * expression to QueryScoreProducer. That producer builds the weight and registers the float
 * argument filled with each document's score.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

/**
 * Factory for {@link QueryScore}.
 */
public class QueryScoreFactory extends FieldExpressionFactory<QueryScore> {
    @Override
    public FieldBuffer eval(DocumentContext context, QueryScore input) throws IOException {
        // this class should always be rewritten
        return new NullValue(FieldType.FLOAT);
    }

    @Override
    public FieldArgument createArgument(DocumentBuilder context, QueryScore input) throws IOException {
        // No lookup is needed here because the QueryScore already carries its FieldDef and query.
        return QueryScoreProducer.createArgument(context, input);
    }
}
