/*
 * Converts a sub-query by converting its wrapped query with the same boost. When the
 * GroupQuery.field parameter is set, the result is wrapped in a GroupQuery keyed by that
 * parameter's string value; otherwise the inner result is returned as is.
 */
package com.bradato.lucene.search.query.converter;

import com.bradato.lucene.search.join.where.GroupQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.sdk.search.query.SubQuery;

import java.io.IOException;
import java.util.Locale;

public final class SubQueryConverter extends QueryConverter<SubQuery> {
    public SubQueryConverter() {
    }

    public BradatoQuery convert(QueryRegistry reg, SubQuery src, Locale locale, float boost) throws IOException {
        BradatoQuery q = reg.convert(src.getQuery(), locale, boost);
        Object groupKey = src.getParameter("GroupQuery.field");
        return groupKey != null ? new GroupQuery(q, groupKey.toString()) : q;
    }
}
