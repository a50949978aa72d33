package com.bradato.lucene.search.query.converter;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.platform.parser.QueryParserHandler;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.QueryString;

import java.io.IOException;
import java.util.Locale;

/**
 * Converts a query string of the simple language through its query tree
 * ({@link QueryParserHandler}); a clause without a field searches the schema's default search
 * field. Query strings of other languages are not supported by the engine.
 */
public final class QueryStringConverter extends QueryConverter<QueryString> {
    private final QueryParserHandler parser = new QueryParserHandler();

    public QueryStringConverter() {
    }

    public BradatoQuery convert(QueryRegistry reg, QueryString src, Locale locale, float boost) throws IOException {
        Query parsed = parser.handleQuery(src);
        // The identity test is deliberate: when the handler returns the same object, the string
        // goes to the base conversion, and any other result is converted afresh through the
        // registry with the same locale and boost.
        return parsed == src ? super.convert(reg, src, locale, boost) : reg.convert(parsed, locale, boost);
    }
}
