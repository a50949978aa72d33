/*
 * Maps each SDK query class to the converter that builds its engine query, and carries the schema,
 * search settings, zone routing and resources those converters need. Conversion is recursive.
 * convert picks a converter by the query's exact class, folds the query's own boost parameter into
 * the incoming boost, and calls the converter, which calls back into convert for its sub-queries.
 */
package com.bradato.lucene.search.query.converter;

import com.bradato.lucene.index.WriterConfig;
import com.bradato.lucene.index.ZoneRouting;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.SearchConfig;
import com.bradato.lucene.search.bool.BooleanAndQueryFactory;
import com.bradato.lucene.search.bool.BooleanOrQueryFactory;
import com.bradato.lucene.search.bool.ExcludeQueryFactory;
import com.bradato.lucene.search.boost.BoostQueryFactory;
import com.bradato.lucene.search.filter.FieldExpressionQueryFactory;
import com.bradato.lucene.search.filter.GeoDistanceFactory;
import com.bradato.lucene.search.filter.SavedFilterFactory;
import com.bradato.lucene.search.filter.ShapeQueryFactory;
import com.bradato.lucene.search.graph.RecursiveQueryFactory;
import com.bradato.lucene.search.join.JoinQueryFactory;
import com.bradato.lucene.search.join.where.CompositeJoinQueryFactory;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.spans.FacetQueryFactory;
import com.bradato.lucene.search.spans.PhraseQueryFactory;
import com.bradato.lucene.search.zone.ZoneFilterQuery;
import com.bradato.lucene.search.zone.ZoneQuery;
import com.bradato.lucene.util.resources.DummyResources;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.query.AccessControlQuery;
import com.bradato.sdk.search.query.BooleanAndQuery;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.BooleanOrQuery;
import com.bradato.sdk.search.query.BoostQuery;
import com.bradato.sdk.search.query.CompositeJoinQuery;
import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.FieldExpressionQuery;
import com.bradato.sdk.search.query.FilterQuery;
import com.bradato.sdk.search.query.GeoDistanceQuery;
import com.bradato.sdk.search.query.GraphQuery;
import com.bradato.sdk.search.query.JoinQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.search.query.SavedFilter;
import com.bradato.sdk.search.query.ShapeQuery;
import com.bradato.sdk.search.query.SubQuery;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.search.BooleanQuery;

public final class QueryRegistry {
    private static final BradatoLogger log = BradatoLogger.getLogger(QueryRegistry.class);
    protected final IndexSchema schema;
    private final Resources resources;
    /**
     * Keyed by exact runtime class, not by supertype, so a subclass of a registered query type has
     * no converter unless it is registered itself.
     */
    private final Map<Class<? extends Query>, QueryConverter<? extends Query>> converters;
    private final SearchConfig config;
    /**
     * Null when the registry was built without a WriterConfig, which turns applyZone into a
     * pass-through.
     */
    private final ZoneRouting zones;

    /**
     * Shares the converter map rather than copying it, so a register call on this registry also
     * reaches base and every other registry built from it. Only the resources differ from base.
     */
    public QueryRegistry(QueryRegistry base, Resources resources) {
        this.zones = base.zones;
        this.config = base.config;
        this.schema = base.schema;
        this.converters = base.converters;
        this.resources = resources;
    }

    /**
     * Resources come from DummyResources.get() here; other resources can only be supplied through
     * the copy constructor.
     */
    public QueryRegistry(WriterConfig zones, SearchConfig config, IndexSchema schema) {
        this.zones = zones != null ? zones.getZoneRouting() : null;
        this.config = config;
        this.schema = schema;
        this.resources = DummyResources.get();
        this.converters = new HashMap();
        // Registration order does not matter because each call uses a distinct class key.
        this.register(BoostQuery.class, new BoostQueryFactory());
        this.register(BooleanOrQuery.class, new BooleanOrQueryFactory());
        this.register(BooleanAndQuery.class, new BooleanAndQueryFactory());
        this.register(FilterQuery.class, new FilterQueryConverter());
        this.register(JoinQuery.class, new JoinQueryFactory());
        this.register(SubQuery.class, new SubQueryConverter());
        this.register(PhraseQuery.class, new PhraseQueryFactory());
        this.register(BooleanNotQuery.class, new ExcludeQueryFactory());
        this.register(GraphQuery.class, new RecursiveQueryFactory());
        this.register(AccessControlQuery.class, new AccessControlConverter());
        this.register(CompositeJoinQuery.class, new CompositeJoinQueryFactory());
        this.register(FieldExpressionQuery.class, new FieldExpressionQueryFactory());
        this.register(GeoDistanceQuery.class, new GeoDistanceFactory());
        this.register(ShapeQuery.class, new ShapeQueryFactory());
        this.register(FacetQuery.class, new FacetQueryFactory());
        this.register(SavedFilter.class, new SavedFilterFactory());
        this.register(QueryString.class, new QueryStringConverter());
    }

    public IndexSchema getSchema() {
        return this.schema;
    }

    public QueryRequest getQueryRequest() {
        return this.resources.getQueryRequest();
    }

    public Resources getResources() {
        return this.resources;
    }

    public SearchConfig getSearchConfig() {
        return this.config;
    }

    /**
     * An unknown field name yields false instead of an error.
     */
    public boolean isRealTime(String fieldName) {
        FieldDef field = this.schema.getFieldOrNull(fieldName);
        if (field != null) {
            return field.isRealTime();
        } else {
            return false;
        }
    }

    /**
     * The match-all query is expressed as a ZoneQuery for the zone "*" that carries the given
     * boost.
     */
    public final BradatoQuery getMatchAllDocsQuery(float boost) {
        return new ZoneQuery("*", boost);
    }

    /**
     * Restricts the query to the zone that zone routing assigns to this field and term. The query
     * comes back unchanged when there is no routing, the phrase is not a SearchTerm, the field is
     * null, or no zone is found.
     */
    public BradatoQuery applyZone(String field, Phrase phrase, BradatoQuery query) {
        if (this.zones != null && phrase instanceof SearchTerm && field != null) {
            String zone = this.zones.getZone(field, (SearchTerm)phrase);
            if (zone != null) {
                return new ZoneFilterQuery(query, zone);
            }
        }

        return query;
    }

    /**
     * The name is first passed through the schema's resolveFieldName, and the result is then
     * looked up as a field.
     */
    public FieldDef getField(String field) throws IOException {
        return this.schema.getField(this.schema.getSchema().resolveFieldName(field));
    }

    /**
     * Replaces any converter already registered for the same class. The generic signature ties the
     * converter's type to its class key.
     */
    public <T extends Query> void register(Class<T> queryClass, QueryConverter<T> converter) {
        this.converters.put(queryClass, converter);
    }

    /**
     * Convenience form that uses a neutral boost of 1.
     */
    public BradatoQuery convert(Query source, Locale locale) throws IOException {
        return this.convert(source, locale, 1.0F);
    }

    /**
     * A null source converts to a query that matches nothing; a caller whose sub-query is an
     * optional filter skips a missing one instead.
     */
    public BradatoQuery convert(Query source, Locale locale, float boost) throws IOException {
        if (source == null) {
            return NonMatchingQuery.getInstance();
        } else {
            try {
                // An unregistered class throws UNSUPPORTED_QUERY before any boost is applied.
                QueryConverter converter = this.getConverter(source);
                // The boost parameter is a percentage that defaults to 100. A value of 100 leaves
                // the incoming boost as it is; any other value scales it. For example, an incoming
                // 2.0 with boost 50 gives 2.0 * 0.5 = 1.0. Nested queries compound, because each
                // level passes its scaled boost down.
                int queryBoost = source.getParameter("boost", 100);
                if (queryBoost != 100) {
                    boost *= (float)queryBoost / 100.0F;
                }

                // The raw converter type lets the Query be passed without a cast to the
                // converter's parameter type. The class keys in the map keep each query paired
                // with the right converter.
                return converter.convert(this, source, locale, boost);
            } catch (BooleanQuery.TooManyClauses e) {
                log.warn(SearchEngineError.QUERY_LIMIT_EXCEEDED, "Boolean Query Clause limit exceeded: %s", new Object[]{source});
                throw new BradatoIOException(SearchEngineError.QUERY_LIMIT_EXCEEDED, e, "Query exceeds max clause count");
            }
        }
    }

    private QueryConverter getConverter(Query query) throws BradatoIOException {
        // The lookup uses getClass(), so only an exact class match finds a converter.
        QueryConverter converter = (QueryConverter)this.converters.get(query.getClass());
        if (converter != null) {
            return converter;
        } else {
            throw new BradatoIOException(SearchEngineError.UNSUPPORTED_QUERY, "Query not supported by engine: %s", new Object[]{query});
        }
    }
}
