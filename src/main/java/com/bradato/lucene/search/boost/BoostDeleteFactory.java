/*
 * Converts a BoostQuery by discarding its boost query and score functions and converting only its
 * main query, with the given locale and boost.
 */
package com.bradato.lucene.search.boost;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.query.BoostQuery;

import java.io.IOException;
import java.util.Locale;

public final class BoostDeleteFactory extends BoostQueryFactory {
    @Override
    public BradatoQuery convert(QueryRegistry reg, BoostQuery src,
            Locale locale, float boost) throws IOException {
        return reg.convert(src.getQuery(), locale, boost);
    }
}
