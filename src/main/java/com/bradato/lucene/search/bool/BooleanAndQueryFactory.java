/*
 * Converts an AND query from the public query model into an internal query. Each clause is
 * converted through the registry with the same locale and boost and fed to a ConjunctionBuilder,
 * which sorts special clause kinds apart and combines the rest. An AND with no clauses becomes the
 * not-indexed non-matching query.
 */
package com.bradato.lucene.search.bool;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.query.BooleanAndQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.Locale;

public final class BooleanAndQueryFactory extends QueryConverter<BooleanAndQuery> {

    private final static BradatoLogger log = BradatoLogger.getLogger(BooleanAndQueryFactory.class);

    public BooleanAndQueryFactory() {
    }

    @Override
    public BradatoQuery convert(QueryRegistry reg, final BooleanAndQuery src, final Locale locale, float boost)
            throws IOException {
        if (src.size() == 0) {
            return NonMatchingQuery.getNotIndexed();
        } else {
            // Built from the source query, so the builder's initial capacity and its score mode
            // come from it.
            final BooleanQueryBuilder builder = new ConjunctionBuilder(src);
            for (final Query clause : src) {
                builder.add(reg.convert(clause, locale, boost));
            }
            return builder.getQuery();
        }
    }

}
