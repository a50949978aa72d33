package com.bradato.lucene.search.query.converter;

import com.bradato.lucene.search.bool.ConjunctionBuilder;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.sdk.search.query.FilterQuery;

import java.io.IOException;
import java.util.Locale;

public class FilterQueryConverter extends QueryConverter<FilterQuery> {
    public FilterQueryConverter() {
    }

    public BradatoQuery convert(QueryRegistry reg, FilterQuery src, Locale locale, float boost) throws IOException {
        // Capacity 2 covers one scoring clause plus one filter clause.
        ConjunctionBuilder builder = new ConjunctionBuilder(2);
        builder.add(reg.convert(src.getQuery(), locale, boost));
        // Boost 0 and addQueryFilter keep the filter from contributing to the score; it only
        // restricts which documents match. An absent filter restricts nothing.
        if (src.getFilter() != null) {
            builder.addQueryFilter(reg.convert(src.getFilter(), locale, 0.0F));
        }
        return builder.getQuery();
    }
}
