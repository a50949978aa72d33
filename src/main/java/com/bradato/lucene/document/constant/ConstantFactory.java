/*
 * Turns the Constant search expression into document-side values. eval converts the expression to
 * a ConstantValue through the document context. createArgument converts it the same way, then
 * registers the result with the document builder, which returns the argument to use.
 */
package com.bradato.lucene.document.constant;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.sdk.search.fields.Constant;

import java.io.IOException;

/**
 * Factory for the Constant expression.
 */
public class ConstantFactory extends FieldExpressionFactory<Constant> {

    @Override
    public ConstantValue eval(DocumentContext context, Constant input) {
        return context.toConstant(input);
    }

    @Override
    public FieldArgument createArgument(DocumentBuilder context, Constant input) throws IOException {
        return context.registerConstant(context.toConstant(input));
    }
}
