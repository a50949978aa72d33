/*
 * Builds the argument for a matching-terms field: it registers an internal string field, asks the
 * builder to keep offsets for the source field, and registers a MatchingTermsProducer that fills
 * that internal field for each document.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.document.fields.CustomArgument;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.search.fields.MatchingTerms;

import java.io.IOException;

public class MatchingTermsFactory extends FieldExpressionFactory<MatchingTerms> {

  @Override
  public FieldBuffer eval(DocumentContext context, MatchingTerms input) throws IOException {
    // No value is computed here; the strings come from the producer registered in createArgument
    // under the internal field name.
    return new NullValue();
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder document, MatchingTerms source) throws IOException {
    FieldDef field = document.getFieldInfo(source.getFieldName());
    FieldArgument arg = CustomArgument.newString();
    String name = document.registerInternalField(arg);
    document.requireOffsets(field);
    document.register(new MatchingTermsProducer(source, document, field, name));
    return arg;
  }

}
