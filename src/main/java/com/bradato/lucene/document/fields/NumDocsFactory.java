/*
 * Turns a document-count expression into a constant: a long holding the context's numDocs, or a
 * null LONG when the count is reported as -1.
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
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.NumDocs;

import java.io.IOException;

public class NumDocsFactory extends FieldExpressionFactory<NumDocs> {

  @Override
  public ConstantValue eval(DocumentContext context, NumDocs input) {
    long value = context.numDocs();
    // -1 means the document count is not available
    if(value != -1L) {
      return new ConstantLong(value);
    }
    else {
      return new NullValue(FieldType.LONG);
    }
  }

  @Override
  public FieldExpression rewrite(DocumentContext context, NumDocs input) {
    // Rewriting folds the expression into that constant's own expression form, so the count is
    // fixed at rewrite time.
    return eval(context, input).toFieldExpression();
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder context, NumDocs input) throws IOException {
    // The builder acts as the context, so the registered constant carries its count, e.g. 1200
    // gives ConstantLong(1200).
    return context.registerConstant(eval(context, input));
  }

}
