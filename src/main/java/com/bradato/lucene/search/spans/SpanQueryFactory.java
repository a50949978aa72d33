/*
 * Abstract hook that turns a Phrase into a query and may read the index.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.sdk.search.query.phrase.Phrase;

import java.io.IOException;

public abstract class SpanQueryFactory {
  public abstract BradatoQuery toQuery(Phrase phrase) throws IOException;
}
