/*
 * Converts a BoostQuery into a QueryBoost over its converted main query and its converted boost
 * query, both with the same registry, locale and boost.
 */
package com.bradato.lucene.search.boost;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.BoostQuery;

import java.io.IOException;
import java.util.Locale;

public class BoostQueryFactory extends QueryConverter<BoostQuery> {
    @Override
    public BradatoQuery convert(QueryRegistry reg, BoostQuery src,
            Locale locale, float boost) throws IOException {
        BradatoQuery result = new QueryBoost(reg.convert(src.getQuery(), locale, boost),
                reg.convert(src.getBoostQuery(), locale, boost));
        FieldExpression[] fields = src.getScoreFunctions();
        // With null or empty score functions the QueryBoost is returned directly; otherwise it is
        // wrapped in a FieldBoost whose flag is true only for the SUM method.
        if (fields == null || fields.length == 0) {
            return result;
        }
        return new FieldBoost(result, fields, src.getMethod() == BoostQuery.Method.SUM);
    }
}
