/*
 * Builds a boolean argument that is true for documents matching a phrase on a field.
 * createArgument resolves the field through the searcher's query registry, turns the input into a
 * query with toQuery, and registers a FilterDocsProducer under a new internal field id tied to the
 * argument; eval, used outside searching, always gives a null BOOLEAN.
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
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.fields.PhraseMatch;
import com.bradato.sdk.search.query.PhraseQuery;

import java.io.IOException;
import java.util.Locale;

public class PhraseMatchFactory extends FieldExpressionFactory<PhraseMatch> {

  @Override
  public FieldBuffer eval(DocumentContext context, PhraseMatch input) throws IOException {
    // TODO: Integrate the document version of this expression
    return new NullValue(FieldType.BOOLEAN);
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder context, PhraseMatch input) throws IOException {
    QueryRegistry registry = context.getSearcher().getQueryRegistry();
    // Resolve the field and query
    FieldDef field = registry.getField(input.getFieldName());
    BradatoQuery query = toQuery(registry, field, input, context.getLocale());

    // Construct the destination argument and register the producer
    CustomArgument arg = CustomArgument.newBoolean();
    String fieldId = context.registerInternalField(arg);
    // The query runs once here, through the searcher's filter docs, rather than per document.
    context.register(FilterDocsProducer.valueOf(context.getSearcher(), fieldId, query));
    return arg;
  }

  /**
   * Only a tokenized field with a non-null phrase is converted; any other case yields
   * NonMatchingQuery, so for example a non-tokenized field gives false for every document.
   */
  public static BradatoQuery toQuery(QueryRegistry registry, FieldDef field, PhraseMatch input, Locale locale) throws IOException {
    if(field.isTokenized() && input.getPhrase() != null) {
      return registry.convert(new PhraseQuery(input.getFieldName(), input.getPhrase()), locale, 0.0f);
    }
    else {
      // TODO: Convert non-indexed and non-tokenized fields to StringMatch
      return NonMatchingQuery.getInstance();
    }
  }
}
