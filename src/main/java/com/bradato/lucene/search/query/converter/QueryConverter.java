/*
 * Base class for converters that turn one SDK query type into a BradatoQuery. QueryRegistry finds
 * a subclass by the query's class and calls its convert method, and a subclass recurses back into
 * the registry for any nested queries.
 */
package com.bradato.lucene.search.query.converter;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.rtf.RealTimeFieldQuery;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.query.Query;

import java.io.IOException;
import java.util.Locale;

public abstract class QueryConverter<T extends Query> {
    public QueryConverter() {
    }

    /**
     * Default for a converter that does not override this method: every call fails with
     * UNSUPPORTED_QUERY.
     */
    public BradatoQuery convert(QueryRegistry registry, T source, Locale locale, float boost) throws IOException {
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_QUERY, "Query not supported by engine: %s", new Object[]{source});
    }

    /**
     * Wraps the query in RealTimeFieldQuery only when the field is real-time. The registry
     * argument is not used here.
     */
    protected BradatoQuery apply(QueryRegistry registry, FieldDef field, BradatoQuery query) {
        return field.isRealTime() ? new RealTimeFieldQuery(query) : query;
    }

    /**
     * Returns the query's own string form when it has one, otherwise the query object itself, so
     * callers get a printable value either way.
     */
    public static Object getQueryString(Query query) {
        String queryString = query.getQueryString();
        return queryString != null ? queryString : query;
    }
}
