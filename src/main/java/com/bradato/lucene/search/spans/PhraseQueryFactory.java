/*
 * Turns a PhraseQuery into a BradatoQuery for one field. A missing phrase gives a query that
 * matches nothing, and a match-all phrase becomes a match-all query over all documents or over the
 * field. Otherwise, on a search-enabled field, the phrase goes to a span factory picked by whether
 * the field is tokenized; its result is boosted, annotated with the query string and then wrapped
 * by apply and applyZone. A factory that returns null gives the not-indexed query, and a field
 * with search disabled raises an unindexed-field error.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.phrase.Phrase;

import java.io.IOException;
import java.util.Locale;

public class PhraseQueryFactory extends QueryConverter<PhraseQuery> {

  @Override
  public BradatoQuery convert(QueryRegistry reg, PhraseQuery query, Locale locale, float boost) throws IOException {

    String fieldName = query.getField();
    Phrase phrase = query.getPhrase();
    if (phrase == null) {
      return NonMatchingQuery.getInstance();
    } else if (phrase.isMatchAll()) {
      if (Schema.isDefaultSearchField(fieldName)) {
        // The default search field's match-all is built with a zero boost, so the boost argument
        // has no effect here.
        return reg.getMatchAllDocsQuery(0.0f);
      } else {
        // we actually can drop the phrase here...
        FieldDef fieldDef = reg.getField(fieldName);
        return apply(reg,fieldDef,fieldDef.createMatchAllQuery(reg, boost));
      }
    }

    FieldDef field = reg.getField(fieldName);

    if (field.isSearchEnabled()) {
      SpanQueryFactory span = getFactory(reg, field, query, locale);
      // A null result means the factory built nothing for this phrase, which is reported through
      // the not-indexed query instead of an error.
      BradatoQuery output = span.toQuery(phrase);
      if (output != null) {
        output.setBoost(getBoost(field, boost));
        output.annotate("PHRASE", getQueryString(query));
        return reg.applyZone(field.getName(),phrase,apply(reg,field,output));
      } else {
        return NonMatchingQuery.getNotIndexed();
      }
    }
    throw new BradatoIOException(SchemaError.UNINDEXED_FIELD_ERROR, "Search not supported on field '%s'", fieldName);
  }

  protected float getBoost(FieldDef field, float boost) {
    // Fields without relevancy get a boost of 0, so the phrase still matches but adds no score.
    return (field.isRelevancyEnabled()) ? boost : 0f;
  }

  private SpanQueryFactory getFactory(QueryRegistry reg, FieldDef field, PhraseQuery query, Locale locale) {
    // Tokenized fields get a position-based span factory; other fields get the boolean-based one.
    if (field.isTokenized()) {
      return new SpanPhraseFactory(reg, field, locale, query);
    } else {
      return new BooleanPhraseFactory(reg, field, locale, query);
    }
  }

}
