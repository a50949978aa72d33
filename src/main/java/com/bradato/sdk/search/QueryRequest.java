package com.bradato.sdk.search;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.CgiApiError;
import com.bradato.sdk.esb.AbstractPlatformMessage;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.search.facet.FacetFilter;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.search.relevancy.RelevancyFeature;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.util.FieldExpressionFactory;
import com.bradato.util.LocaleUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A search: the query and its filters, which documents and fields to return in what order, the
 * facets to compute, and how to score and highlight. It travels through the query workflows to
 * the engines, which answer with a {@link QueryResponse} holding it.
 * <p>
 * As a CGI request ({@link #create(CgiRequest)}, {@link #toCgiString()}) it uses these
 * parameters: q (the query text) and q.type (its language), filter (repeatable), workflows, rows,
 * offset, searchdepth, fields, sort (expression[:ASC|:DESC], comma separated), facet (field
 * names), locale, timezone, highlight, highlight.mode, highlight.scope, debug, cacheable,
 * includemetadata, partialresults, relevancymodels, joinrollupmode, joinfacetmode,
 * facet.samplesize, facetfinder.mode, facetfinder.count, maxresubmits and schema. Any other
 * parameter becomes a request property, and is written back by toCgiString.
 */
public class QueryRequest extends AbstractPlatformMessage {

    private static final long serialVersionUID = 1L;

    public static final HighlightMode DEFAULT_HIGHLIGHT_MODE = HighlightMode.XML;
    public static final int DEFAULT_ROWS = 10;
    public static final int DEFAULT_MAX_RESUBMITS = 1;
    public static final int DEFAULT_FACET_SAMPLE_SIZE = 1000;
    /** The property holding the comma separated zones to search; "*" for all visible zones. */
    public static final String ZONES_PROPERTY = "zones";

    /** Whether the facet finder may add facets found in the results. */
    public enum FacetFinderMode {
        OFF,
        RESULTS
    }

    private Query query;
    private ArrayList<Query> filters = new ArrayList<Query>();
    private ArrayList<Query> boostQueries = new ArrayList<Query>();
    private ArrayList<FieldExpression> scoreFunctions = new ArrayList<FieldExpression>();
    private ArrayList<FacetFilter> facetFilters = new ArrayList<FacetFilter>();
    private ArrayList<FacetRequest> facets = new ArrayList<FacetRequest>();
    /**
     * Null, not empty, means every stored field; addField creates the list on first use.
     */
    private ArrayList<FieldExpression> fields;
    private ArrayList<Sort> sort = new ArrayList<Sort>();
    private FieldExpression[] groupBy = new FieldExpression[0];
    private FieldExpression groupByFilter;
    private FieldExpression rowFilter;
    private FieldCollapse fieldCollapse;
    private long offset;
    /**
     * toCgiString writes each setting only when it differs from these initial values, so create
     * rebuilds the same settings from its output.
     */
    private long rows = DEFAULT_ROWS;
    private long searchDepth;
    private long seed;
    private Locale locale = Locale.ENGLISH;
    private TimeZone timeZone;
    private boolean highlight = true;
    private HighlightMode highlightMode;
    private String highlightScope;
    private boolean debug;
    private boolean cacheable = true;
    private boolean includeMetadataInResponse;
    private boolean partialResults = true;
    private JoinRollupMode joinRollupMode = JoinRollupMode.TREE;
    private JoinFacetMode joinFacetMode = JoinFacetMode.DISTINCT;
    private int facetSampleSize = DEFAULT_FACET_SAMPLE_SIZE;
    private FacetFinderMode facetFinderMode = FacetFinderMode.OFF;
    private int facetFinderCount;
    private int maxResubmits = DEFAULT_MAX_RESUBMITS;
    private ArrayList<RelevancyFeature> relevancyFeatures = new ArrayList<RelevancyFeature>();
    private RelevancyModel relevancyModel;
    private ArrayList<String> relevancyModelNames = new ArrayList<String>();
    private BradatoPrincipal principal;
    private String schemaName;
    private Point geoLocation;
    private String geoLocationField = "position";
    /**
     * Names of properties that came from unrecognized CGI parameters, in first-seen order without
     * repeats; only these are written back by toCgiString.
     */
    private LinkedHashSet<String> cgiProperties = new LinkedHashSet<String>();

    public QueryRequest() {
    }

    public QueryRequest(Query query) {
        this.query = query;
    }

    /** A request for query text in the default ("simple") query language. */
    public QueryRequest(String query) {
        this(new QueryString(query));
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    /** Queries every result must also match; they add nothing to the score. */
    public List<Query> getFilters() {
        return filters;
    }

    public void addFilter(Query filter) {
        filters.add(filter);
    }

    /** Optional queries whose matches score higher. */
    public List<Query> getBoostQueries() {
        return boostQueries;
    }

    public void addBoostQuery(Query boostQuery) {
        boostQueries.add(boostQuery);
    }

    /** Field expressions added to the score; never null. */
    public List<FieldExpression> getScoreFunctions() {
        return scoreFunctions;
    }

    public void addScoreFunction(FieldExpression function) {
        scoreFunctions.add(function);
    }

    /** Facet buckets chosen to narrow the results. */
    public List<FacetFilter> getFacetFilters() {
        return facetFilters;
    }

    public void addFacetFilter(FacetFilter filter) {
        facetFilters.add(filter);
    }

    /** Never null. */
    public List<FacetRequest> getFacets() {
        return facets;
    }

    public boolean hasFacets() {
        return !facets.isEmpty();
    }

    public void addFacet(FacetRequest facet) {
        facets.add(facet);
    }

    public void setFacets(List<FacetRequest> facets) {
        // Copies the argument, so later changes to the caller's list do not reach the request;
        // null gives an empty list.
        this.facets = facets != null ? new ArrayList<FacetRequest>(facets) : new ArrayList<FacetRequest>();
    }

    public void setFacets(FacetRequest[] facets) {
        setFacets(facets != null ? Arrays.asList(facets) : null);
    }

    /** The fields to return, or null for every stored field. */
    public FieldExpression[] getFields() {
        // A new array on each call; changing it does not change the request.
        return fields != null ? fields.toArray(new FieldExpression[fields.size()]) : null;
    }

    public void addField(FieldExpression field) {
        if (fields == null) {
            fields = new ArrayList<FieldExpression>();
        }
        fields.add(field);
    }

    /** Adds a field given as a field expression, such as "title" or "title as rawtitle". */
    public void addField(String field) {
        addField(FieldExpressionFactory.parseFieldExpression(field));
    }

    /** Sets the fields to return; null returns every stored field. */
    public void setFields(String[] fields) {
        // Cleared first, so the given fields replace the old ones; an empty array leaves it null,
        // which returns every stored field, just as null does.
        this.fields = null;
        if (fields != null) {
            for (String f : fields) {
                addField(f);
            }
        }
    }

    /** The result order, most significant first; empty for relevancy. */
    public List<Sort> getSort() {
        return sort;
    }

    public void addSort(Sort s) {
        sort.add(s);
    }

    /** Group-by keys; when given, each result is a group. Never null. */
    public FieldExpression[] getGroupBy() {
        // The array itself, not a copy; changing its elements changes the request.
        return groupBy;
    }

    public void setGroupBy(FieldExpression... groupBy) {
        // A call with no arguments gives an empty array, and an explicit null is stored as an
        // empty array too.
        this.groupBy = groupBy != null ? groupBy : new FieldExpression[0];
    }

    /** A condition on the groups, or null. */
    public FieldExpression getGroupByFilter() {
        return groupByFilter;
    }

    public void setGroupByFilter(FieldExpression groupByFilter) {
        this.groupByFilter = groupByFilter;
    }

    /** A condition on each result row, or null. */
    public FieldExpression getRowFilter() {
        return rowFilter;
    }

    public void setRowFilter(FieldExpression rowFilter) {
        this.rowFilter = rowFilter;
    }

    public FieldCollapse getFieldCollapse() {
        return fieldCollapse;
    }

    public void setFieldCollapse(FieldCollapse fieldCollapse) {
        this.fieldCollapse = fieldCollapse;
    }

    /** The position of the first result to return. */
    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /** How many results to return. */
    public long getRows() {
        return rows;
    }

    public void setRows(long rows) {
        this.rows = rows;
    }

    /** How many results to rank, at least offset plus rows. */
    public long getSearchDepth() {
        return searchDepth;
    }

    public void setSearchDepth(long searchDepth) {
        this.searchDepth = searchDepth;
    }

    /** The seed of random values computed for the request. */
    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /** The time zone of dates, or null for UTC. */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    /** The highlight mode, or null for {@link #DEFAULT_HIGHLIGHT_MODE}. */
    public HighlightMode getHighlightMode() {
        return highlightMode;
    }

    public void setHighlightMode(HighlightMode highlightMode) {
        this.highlightMode = highlightMode;
    }

    /** The name of the scope marking highlighted terms, or null for "highlight". */
    public String getHighlightScope() {
        return highlightScope;
    }

    public void setHighlightScope(String highlightScope) {
        this.highlightScope = highlightScope;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** False to keep engines from caching or reusing cached results. */
    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /** True to return feedback and per document metadata (such as relevancy features). */
    public boolean isIncludeMetadataInResponse() {
        return includeMetadataInResponse;
    }

    public void setIncludeMetadataInResponse(boolean includeMetadataInResponse) {
        this.includeMetadataInResponse = includeMetadataInResponse;
    }

    /** True to answer with the engines online when some are offline. */
    public boolean isPartialResults() {
        return partialResults;
    }

    public void setPartialResults(boolean partialResults) {
        this.partialResults = partialResults;
    }

    public JoinRollupMode getJoinRollupMode() {
        return joinRollupMode;
    }

    public void setJoinRollupMode(JoinRollupMode joinRollupMode) {
        this.joinRollupMode = joinRollupMode != null ? joinRollupMode : JoinRollupMode.TREE;
    }

    public JoinFacetMode getJoinFacetMode() {
        return joinFacetMode;
    }

    public void setJoinFacetMode(JoinFacetMode joinFacetMode) {
        this.joinFacetMode = joinFacetMode != null ? joinFacetMode : JoinFacetMode.DISTINCT;
    }

    /** How many documents sampled facets look at. */
    public int getFacetSampleSize() {
        return facetSampleSize;
    }

    public void setFacetSampleSize(int facetSampleSize) {
        this.facetSampleSize = facetSampleSize;
    }

    public FacetFinderMode getFacetFinderMode() {
        return facetFinderMode;
    }

    public void setFacetFinderMode(FacetFinderMode facetFinderMode) {
        this.facetFinderMode = facetFinderMode != null ? facetFinderMode : FacetFinderMode.OFF;
    }

    /** How many facets the facet finder may add. */
    public int getFacetFinderCount() {
        return facetFinderCount;
    }

    public void setFacetFinderCount(int facetFinderCount) {
        this.facetFinderCount = facetFinderCount;
    }

    /** How many more times the request may be resubmitted (for spelling suggestions). */
    public int getMaxResubmits() {
        return maxResubmits;
    }

    public void setMaxResubmits(int maxResubmits) {
        this.maxResubmits = maxResubmits;
    }

    /** The features computed for each result, for relevancy models and signals. */
    public List<RelevancyFeature> getRelevancyFeatures() {
        return relevancyFeatures;
    }

    public void setRelevancyFeatures(Collection<RelevancyFeature> features) {
        this.relevancyFeatures = features != null ? new ArrayList<RelevancyFeature>(features) : new ArrayList<RelevancyFeature>();
    }

    /** The model scoring the results with the features, or null. */
    public RelevancyModel getRelevancyModel() {
        return relevancyModel;
    }

    public void setRelevancyModel(RelevancyModel relevancyModel) {
        this.relevancyModel = relevancyModel;
    }

    /** The names of the models to resolve, in order of preference. */
    public List<String> getRelevancyModelNames() {
        return relevancyModelNames;
    }

    public void setRelevancyModelNames(List<String> names) {
        this.relevancyModelNames = names != null ? new ArrayList<String>(names) : new ArrayList<String>();
    }

    /** Asks for one model; null asks for none. */
    public void setRelevancyModelName(String name) {
        relevancyModelNames = new ArrayList<String>();
        if (name != null) {
            relevancyModelNames.add(name);
        }
    }

    /** Who searches, for access control; null when anonymous. */
    public BradatoPrincipal getPrincipal() {
        return principal;
    }

    public void setPrincipal(BradatoPrincipal principal) {
        this.principal = principal;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /** The point geo distance queries without a center measure from. */
    public Point getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(Point geoLocation) {
        this.geoLocation = geoLocation;
    }

    /** The field geo distance queries without a field use; "position" by default. */
    public String getGeoLocationField() {
        return geoLocationField;
    }

    public void setGeoLocationField(String geoLocationField) {
        this.geoLocationField = geoLocationField;
    }

    /** The zones to search (from the {@value #ZONES_PROPERTY} property), or null for the default. */
    public Set<String> getZones() {
        Object value = getProperty(ZONES_PROPERTY);
        if (value == null) {
            return null;
        }
        Set<String> zones = new LinkedHashSet<String>();
        // The property may be a Collection, an array or any other value, which is read as comma
        // separated text.
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value.toString().split(","));
        // Items are trimmed, blank ones dropped and repeats kept once in first order, so " a,
        // b,,a" gives [a, b]; an all-blank value gives an empty set, not null.
        for (Object zone : values) {
            String z = String.valueOf(zone).trim();
            if (z.length() != 0) {
                zones.add(z);
            }
        }
        return zones;
    }

    public void setWorkflowQueue(String[] workflows) {
        // Null clears the workflow queue.
        setWorkflowQueue(workflows != null ? new WorkflowQueue(workflows) : null);
    }

    /** A copy; the lists, the query and the filters are copied too. */
    @Override
    public QueryRequest clone() {
        // super.clone copies fields shallowly; only the query and the filters get their own copies
        // here, while the other lists are new but share their elements.
        QueryRequest clone = (QueryRequest) super.clone();
        clone.query = query != null ? query.clone() : null;
        clone.filters = new ArrayList<Query>(filters.size());
        for (Query f : filters) {
            clone.filters.add(f != null ? f.clone() : null);
        }
        clone.boostQueries = new ArrayList<Query>(boostQueries);
        clone.scoreFunctions = new ArrayList<FieldExpression>(scoreFunctions);
        clone.facetFilters = new ArrayList<FacetFilter>(facetFilters);
        clone.facets = new ArrayList<FacetRequest>(facets);
        clone.fields = fields != null ? new ArrayList<FieldExpression>(fields) : null;
        clone.sort = new ArrayList<Sort>(sort);
        clone.groupBy = groupBy.clone();
        clone.relevancyFeatures = new ArrayList<RelevancyFeature>(relevancyFeatures);
        clone.relevancyModelNames = new ArrayList<String>(relevancyModelNames);
        // A separate set, so properties added through the clone's CGI handling are not written
        // back by the original.
        clone.cgiProperties = new LinkedHashSet<String>(cgiProperties);
        return clone;
    }

    /**
     * Builds a request from CGI parameters (see the class description).
     *
     * @throws BradatoException with CGI_API_INVALID_PARAMETER for a value that does not parse
     */
    public static QueryRequest create(CgiRequest cgi) throws BradatoException {
        QueryRequest request = new QueryRequest();
        request.setClientId(cgi.getClientId());
        request.getMetadata().putAll(cgi.getMetadata());
        WorkflowQueue workflows = cgi.getCgiWorkflowQueue();
        // Only a non-empty CGI workflow list replaces the request's own queue.
        if (workflows.size() != 0) {
            request.setWorkflowQueue(workflows);
        }
        // Read before the loop so every filter is parsed in the language of q, whatever order the
        // parameters come in.
        String language = cgi.getCgiParameter("q.type", QueryString.DEFAULT_LANGUAGE);
        String q = cgi.getCgiParameter("q");
        if (q != null) {
            request.setQuery(new QueryString(q, language));
        }
        for (Map.Entry<String, String[]> e : cgi.getCgiParameters().entrySet()) {
            String name = e.getKey();
            // Repeated parameters are applied in order: filter, fields, sort and facet add up,
            // while single-valued settings keep the last value.
            for (String value : e.getValue()) {
                if (value != null) {
                    try {
                        request.setCgiParameter(name, value, language);
                    } catch (RuntimeException ex) {
                        throw new BradatoException(CgiApiError.CGI_API_INVALID_PARAMETER, ex,
                            "Invalid value for parameter '%s': %s", name, value);
                    }
                }
            }
        }
        return request;
    }

    private void setCgiParameter(String name, String value, String language) {
        // Single-valued settings parse the trimmed value; filter, the list parameters and
        // unrecognized properties receive the value as sent.
        String v = value.trim();
        if ("q".equals(name) || "q.type".equals(name) || CgiRequest.WORKFLOWS_PARAMETER.equals(name)) {
            // Already handled in create before the loop.
            return;
        } else if ("filter".equals(name)) {
            addFilter(new QueryString(value, language));
        } else if ("rows".equals(name)) {
            setRows(Long.parseLong(v));
        } else if ("offset".equals(name)) {
            setOffset(Long.parseLong(v));
        } else if ("searchdepth".equals(name)) {
            setSearchDepth(Long.parseLong(v));
        } else if ("fields".equals(name)) {
            for (String f : splitList(value)) {
                addField(f);
            }
        } else if ("sort".equals(name)) {
            for (String s : splitList(value)) {
                addSort(parseSort(s));
            }
        } else if ("facet".equals(name)) {
            for (String f : splitList(value)) {
                addFacet(new FacetRequest(f));
            }
        } else if ("locale".equals(name)) {
            setLocale(LocaleUtils.parseLocale(v));
        } else if ("timezone".equals(name)) {
            // TimeZone.getTimeZone does not throw; an unknown ID gives GMT.
            setTimeZone(TimeZone.getTimeZone(v));
        } else if ("highlight".equals(name)) {
            // Boolean.parseBoolean never throws; anything but "true" in any case, such as "yes",
            // turns highlighting off.
            setHighlight(Boolean.parseBoolean(v));
        } else if ("highlight.mode".equals(name)) {
            // The value is upper-cased, so "html" works; an unknown name throws
            // IllegalArgumentException, which create reports.
            setHighlightMode(HighlightMode.valueOf(v.toUpperCase(Locale.ENGLISH)));
        } else if ("highlight.scope".equals(name)) {
            setHighlightScope(v);
        } else if ("debug".equals(name)) {
            setDebug(Boolean.parseBoolean(v));
        } else if ("cacheable".equals(name)) {
            setCacheable(Boolean.parseBoolean(v));
        } else if ("includemetadata".equals(name)) {
            setIncludeMetadataInResponse(Boolean.parseBoolean(v));
        } else if ("partialresults".equals(name)) {
            setPartialResults(Boolean.parseBoolean(v));
        } else if ("relevancymodels".equals(name)) {
            // Replaces the list, so for repeated relevancymodels parameters the last one wins.
            setRelevancyModelNames(splitList(value));
        } else if ("joinrollupmode".equals(name)) {
            setJoinRollupMode(JoinRollupMode.valueOf(v.toUpperCase(Locale.ENGLISH)));
        } else if ("joinfacetmode".equals(name)) {
            setJoinFacetMode(JoinFacetMode.valueOf(v.toUpperCase(Locale.ENGLISH)));
        } else if ("facet.samplesize".equals(name)) {
            setFacetSampleSize(Integer.parseInt(v));
        } else if ("facetfinder.mode".equals(name)) {
            setFacetFinderMode(FacetFinderMode.valueOf(v.toUpperCase(Locale.ENGLISH)));
        } else if ("facetfinder.count".equals(name)) {
            setFacetFinderCount(Integer.parseInt(v));
        } else if ("maxresubmits".equals(name)) {
            setMaxResubmits(Integer.parseInt(v));
        } else if ("schema".equals(name)) {
            setSchemaName(v);
        } else {
            // Recorded by name so toCgiString writes it back.
            setProperty(name, value);
            cgiProperties.add(name);
        }
    }

    /** "expression", "expression:ASC" or "expression:DESC". */
    private static Sort parseSort(String text) {
        Sort.SortOrder order = Sort.SortOrder.ASCENDING;
        // The last colon, so colons inside the expression stay; a colon in the first position is
        // never taken as a suffix.
        int colon = text.lastIndexOf(':');
        if (colon > 0) {
            String suffix = text.substring(colon + 1).trim().toUpperCase(Locale.ENGLISH);
            // Only ASC or DESC, in any case, count as a suffix; "a:b" stays a whole expression
            // sorted ascending, and "date:desc" sorts date descending.
            if ("ASC".equals(suffix) || "DESC".equals(suffix)) {
                order = "ASC".equals(suffix) ? Sort.SortOrder.ASCENDING : Sort.SortOrder.DESCENDING;
                text = text.substring(0, colon);
            }
        }
        return new Sort(FieldExpressionFactory.parseFieldExpression(text.trim()), order);
    }

    /** Splits on commas outside parentheses and quotes; blank items are dropped. */
    static List<String> splitList(String value) {
        List<String> result = new ArrayList<String>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        // Runs one step past the end, with a comma put in place there, so the last item is flushed
        // like the others.
        for (int i = 0; i <= value.length(); i++) {
            char c = i < value.length() ? value.charAt(i) : ',';
            // Inside quotes only the matching quote character ends the quote, so commas and
            // parentheses there do not split; the quotes stay in the item.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && (depth <= 0 || i == value.length())) {
                String item = value.substring(start, i).trim();
                // "a, f(b,c),, 'x,y'" gives ["a", "f(b,c)", "'x,y'"]; an empty string gives an
                // empty list.
                if (item.length() != 0) {
                    result.add(item);
                }
                start = i + 1;
            }
        }
        return result;
    }

    /**
     * The request as CGI parameters, URL encoded (see the class description); settings left at
     * their defaults are not written.
     */
    public String toCgiString() {
        StringBuilder buffer = new StringBuilder();
        if (query != null) {
            // The query's own text when it has one, otherwise its toString.
            append(buffer, "q", query.getQueryString() != null ? query.getQueryString() : query.toString());
            // Only a QueryString carries a language; it is written even when it is the default.
            if (query instanceof QueryString) {
                append(buffer, "q.type", ((QueryString) query).getQueryLanguage());
            }
        }
        if (getWorkflowQueue() != null && getWorkflowQueue().size() != 0) {
            List<String> workflows = new ArrayList<String>();
            for (String wf : getWorkflowQueue()) {
                workflows.add(wf);
            }
            append(buffer, CgiRequest.WORKFLOWS_PARAMETER, join(workflows));
        }
        for (Query f : filters) {
            if (f != null) {
                append(buffer, "filter", f.getQueryString() != null ? f.getQueryString() : f.toString());
            }
        }
        // Null values are skipped by append, which leaves each default out of the output.
        append(buffer, "rows", rows != DEFAULT_ROWS ? Long.toString(rows) : null);
        append(buffer, "offset", offset != 0 ? Long.toString(offset) : null);
        append(buffer, "searchdepth", searchDepth != 0 ? Long.toString(searchDepth) : null);
        append(buffer, "fields", fields != null ? join(fields) : null);
        // Each sort is written with an explicit :ASC or :DESC, which parseSort reads back.
        append(buffer, "sort", sort.isEmpty() ? null : join(toCgi(sort)));
        List<String> facetNames = new ArrayList<String>();
        for (FacetRequest f : facets) {
            // Only the field name of each facet is written; create turns each name back into a
            // plain FacetRequest.
            facetNames.add(f.getField());
        }
        append(buffer, "facet", facetNames.isEmpty() ? null : join(facetNames));
        // Null and English are both left out; create starts from English.
        append(buffer, "locale", locale != null && !Locale.ENGLISH.equals(locale) ? locale.toString() : null);
        append(buffer, "timezone", timeZone != null ? timeZone.getID() : null);
        append(buffer, "highlight", highlight ? null : "false");
        // The enum name in upper case, which create accepts in any case.
        append(buffer, "highlight.mode", highlightMode != null ? highlightMode.toString() : null);
        append(buffer, "highlight.scope", highlightScope);
        append(buffer, "debug", debug ? "true" : null);
        append(buffer, "cacheable", cacheable ? null : "false");
        append(buffer, "includemetadata", includeMetadataInResponse ? "true" : null);
        append(buffer, "partialresults", partialResults ? null : "false");
        append(buffer, "relevancymodels", relevancyModelNames.isEmpty() ? null : join(relevancyModelNames));
        append(buffer, "joinrollupmode", joinRollupMode != JoinRollupMode.TREE ? joinRollupMode.toString() : null);
        append(buffer, "joinfacetmode", joinFacetMode != JoinFacetMode.DISTINCT ? joinFacetMode.toString() : null);
        append(buffer, "facet.samplesize", facetSampleSize != DEFAULT_FACET_SAMPLE_SIZE ? Integer.toString(facetSampleSize) : null);
        append(buffer, "facetfinder.mode", facetFinderMode != FacetFinderMode.OFF ? facetFinderMode.toString() : null);
        append(buffer, "facetfinder.count", facetFinderCount != 0 ? Integer.toString(facetFinderCount) : null);
        append(buffer, "maxresubmits", maxResubmits != DEFAULT_MAX_RESUBMITS ? Integer.toString(maxResubmits) : null);
        append(buffer, "schema", schemaName);
        // Properties whose current value is not a String are left out.
        for (String name : cgiProperties) {
            Object value = getProperty(name);
            if (value instanceof String) {
                append(buffer, name, (String) value);
            }
        }
        return buffer.toString();
    }

    private static List<String> toCgi(List<Sort> sort) {
        List<String> result = new ArrayList<String>();
        for (Sort s : sort) {
            // For example "price:DESC" or "title:ASC".
            result.add(s.getField() + (s.isDescending() ? ":DESC" : ":ASC"));
        }
        return result;
    }

    private static String join(Collection<?> values) {
        StringBuilder buffer = new StringBuilder();
        for (Object v : values) {
            if (buffer.length() != 0) {
                buffer.append(',');
            }
            buffer.append(v);
        }
        return buffer.toString();
    }

    private static void append(StringBuilder buffer, String name, String value) {
        // Null means the parameter is left out.
        if (value == null) {
            return;
        }
        if (buffer.length() != 0) {
            buffer.append('&');
        }
        try {
            // URLEncoder uses form encoding, so a space becomes "+" and a comma "%2C".
            buffer.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toMessageString() {
        return super.toMessageString() + " " + query;
    }
}
