/*
 * Resolves a scope-retrieval field to the argument of a TermVectorHighlighter configured with the
 * requested scope and mode. Fields missing from the schema fail with an unknown-field error, and
 * fields whose highlight mode is not term-vector fail with a highlighting error.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.fields.ScopeField;

import java.io.IOException;

public class ScopeFieldFactory extends FieldExpressionFactory<ScopeField>  {

  @Override
  public FieldBuffer eval(DocumentContext context, ScopeField input) throws IOException {
    // Yields no value itself; the highlighter built in createArgument supplies the argument.
    return new NullValue();
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder document, ScopeField source) throws IOException {
    String name = source.getFieldName();
    String scope = source.getScope();
    FieldDef field = document.getFieldInfoOrNull(name);
    if (field != null) {
      HighlightProperties properties = field.getProperties().highlight;
      // Any other highlight mode falls through to the highlighting error below.
      if (properties.mode.isTermVector()) {
        TermVectorHighlighter reader = new TermVectorHighlighter(document, field, scope, source.getMode());
        return reader.getArgument();
      }

      throw new BradatoIOException(SearchEngineError.HIGHLIGHTING_ERROR, "Field '%s' does not support scope retrieval", field.getName());
    }

    throw new BradatoIOException(SchemaError.UNKNOWN_FIELD_ERROR, "Field not defined in schema '%s'", name);
  }

}
