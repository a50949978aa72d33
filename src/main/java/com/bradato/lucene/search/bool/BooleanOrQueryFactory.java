/*
 * Converts an OR query from the public query model into an internal query. Each clause is
 * converted through the registry with the same locale and boost, then passed to a
 * DisjunctionBuilder built from the source query. An OR with no clauses becomes the not-indexed
 * non-matching query.
 */
package com.bradato.lucene.search.bool;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.query.BooleanOrQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.Locale;

public final class BooleanOrQueryFactory extends QueryConverter<BooleanOrQuery> {

    private final static BradatoLogger log = BradatoLogger.getLogger(BooleanOrQueryFactory.class);

    public BooleanOrQueryFactory() {
    }

    @Override
    public BradatoQuery convert(QueryRegistry reg, final BooleanOrQuery src, final Locale locale, float boost)
            throws IOException {
        if (src.size() == 0) {
            return NonMatchingQuery.getNotIndexed();
        } else {
            // Built from the source query, so it can read its settings from that query.
            final BooleanQueryBuilder builder = new DisjunctionBuilder(src);
            for (final Query clause : src) {
                builder.add(reg.convert(clause, locale, boost));
            }
            return builder.getQuery();
        }
    }

}
