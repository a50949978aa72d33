/*
 * Converts a BooleanNotQuery by converting its inner query with the same registry, locale and
 * boost. That result goes to a fresh ConjunctionBuilder as its exclude query, and whatever query
 * the builder then produces is returned.
 */
package com.bradato.lucene.search.bool;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.query.BooleanNotQuery;

import java.io.IOException;
import java.util.Locale;

public final class ExcludeQueryFactory extends QueryConverter<BooleanNotQuery> {
    @Override
    public BradatoQuery convert(QueryRegistry reg, BooleanNotQuery src,
            Locale locale, float boost) throws IOException {
        return toExcludeQuery(reg, src, locale, boost);
    }
    
    private BradatoQuery toExcludeQuery(QueryRegistry reg, BooleanNotQuery src,
            Locale locale, float boost) throws IOException {
        ConjunctionBuilder builder = new ConjunctionBuilder();
        // No search clause is added, so the builder receives the exclusion on its own.
        builder.addExcludeQuery(reg.convert(src.getQuery(), locale, boost));
        return builder.getQuery();
    }
}
