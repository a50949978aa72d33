/*
 * Converts a GraphQuery by converting its nested query with the same registry, locale and boost,
 * then wrapping it in a RecursiveQuery, which takes the link field, ID field, depth and mode from
 * the source.
 */
package com.bradato.lucene.search.graph;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.query.GraphQuery;

import java.io.IOException;
import java.util.Locale;

public final class RecursiveQueryFactory extends QueryConverter<GraphQuery> {

    public RecursiveQueryFactory() {
    }
    
    @Override
    public BradatoQuery convert(QueryRegistry reg, GraphQuery src, Locale locale, float boost) throws IOException {
        return new RecursiveQuery(src, reg.convert(src.getQuery(), locale, boost));
    }
}
