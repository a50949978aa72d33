/*
 * Tests QueryRequest as built from CGI parameters and written back with toCgiString, along with
 * its defaults and its refusal of bad values. It also covers list splitting, cloning, Java
 * serialization of requests and responses, and how a QueryResponse takes its route and metadata
 * from its request. Requests come from CgiRequest objects that parse a URL-encoded query string,
 * and workflow queues are compared by iterating their workflow names.
 */
package com.bradato.sdk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.CgiApiError;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.TermFacetBucket;
import com.bradato.sdk.search.query.BooleanAndQuery;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.WildcardTerm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;

public class QueryRequestTest {

    /**
     * Wraps a URL-encoded query string, decoded as UTF-8, in a CgiRequest with a random client id.
     */
    private static CgiRequest cgi(String queryString) throws Exception {
        CgiRequest cgi = new CgiRequest(UUID.randomUUID());
        cgi.setCgiParameters(queryString, "UTF-8");
        return cgi;
    }

    /**
     * Collects the names a WorkflowQueue yields when iterated, in order, so queues can be compared
     * as lists.
     */
    private static List<String> workflows(WorkflowQueue queue) {
        List<String> result = new ArrayList<String>();
        for (String wf : queue) {
            result.add(wf);
        }
        return result;
    }

    /** A CGI search becomes a request, and the request writes itself back as the same CGI. */
    @Test
    public void cgiRoundTrip() throws Exception {
        // %20 decodes to a space and %23 to #, so the query is "red shoes" and the second
        // relevancy model is "shop#2"; comma-separated values such as workflows and zones become
        // lists, and engine.offline is kept as a property.
        QueryRequest r = QueryRequest.create(cgi("q=red%20shoes&q.type=advanced&workflows=search,log&rows=25"
            + "&offset=50&filter=size:9&filter=color:red&locale=de&highlight=false&debug=true&joinrollupmode=sql"
            + "&relevancymodels=shop,shop%232&facetfinder.mode=results&facetfinder.count=3&zones=a,b&engine.offline=true"));
        assertEquals("red shoes", r.getQuery().getQueryString());
        assertEquals("advanced", ((QueryString) r.getQuery()).getQueryLanguage());
        assertEquals(Arrays.asList("search", "log"), workflows(r.getWorkflowQueue()));
        assertEquals(25, r.getRows());
        assertEquals(50, r.getOffset());
        assertEquals(2, r.getFilters().size());
        // q.type applies to the filters too, so the filter is also an advanced QueryString.
        assertEquals("advanced", ((QueryString) r.getFilters().get(1)).getQueryLanguage());
        // "de" maps to Locale.GERMAN.
        assertEquals(Locale.GERMAN, r.getLocale());
        assertFalse(r.isHighlight());
        assertTrue(r.isDebug());
        assertEquals(JoinRollupMode.SQL, r.getJoinRollupMode());
        assertEquals(Arrays.asList("shop", "shop#2"), r.getRelevancyModelNames());
        assertEquals(QueryRequest.FacetFinderMode.RESULTS, r.getFacetFinderMode());
        assertEquals(3, r.getFacetFinderCount());
        assertEquals(new LinkedHashSet<String>(Arrays.asList("a", "b")), r.getZones());
        assertTrue(r.getProperty("engine.offline", false));

        // Parsing the written string and writing it again must give the same text, so toCgiString
        // output is stable across a round trip.
        QueryRequest back = QueryRequest.create(cgi(r.toCgiString()));
        assertEquals(r.toCgiString(), back.toCgiString());
        assertEquals("red shoes", back.getQuery().getQueryString());
        assertEquals(Arrays.asList("search", "log"), workflows(back.getWorkflowQueue()));
        assertEquals(JoinRollupMode.SQL, back.getJoinRollupMode());
        assertEquals(r.getZones(), back.getZones());
    }

    /** Defaults are not written, and a request without parameters keeps them. */
    @Test
    public void defaults() throws Exception {
        QueryRequest r = QueryRequest.create(cgi("q=x"));
        // The query type is written even though it was not given, showing that it defaults to
        // simple.
        assertEquals("q=x&q.type=simple", r.toCgiString());
        assertEquals(QueryRequest.DEFAULT_ROWS, r.getRows());
        // An unset workflow queue, zones and fields stay null, while group-by and score functions
        // are empty rather than null.
        assertNull(r.getWorkflowQueue());
        assertNull(r.getZones());
        assertNull(r.getFields());
        assertEquals(0, r.getGroupBy().length);
        assertTrue(r.getScoreFunctions().isEmpty());
        assertEquals(QueryRequest.DEFAULT_MAX_RESUBMITS, r.getMaxResubmits());
    }

    @Test
    public void badValueIsRefused() throws Exception {
        try {
            // A non-numeric rows value and an unknown join rollup mode both fail with
            // CGI_API_INVALID_PARAMETER rather than falling back to defaults.
            QueryRequest.create(cgi("q=x&rows=ten"));
            fail("rows must be a number");
        } catch (BradatoException e) {
            assertEquals(CgiApiError.CGI_API_INVALID_PARAMETER, e.getErrorCode());
        }
        try {
            QueryRequest.create(cgi("q=x&joinrollupmode=sideways"));
            fail("unknown modes must be refused");
        } catch (BradatoException e) {
            assertEquals(CgiApiError.CGI_API_INVALID_PARAMETER, e.getErrorCode());
        }
    }

    /** Lists split on commas outside parentheses and quotes. */
    @Test
    public void listSplitting() {
        // Items are trimmed, the empty item between two commas is dropped, and the commas inside
        // concat(...) and inside the quoted ',' stay within one item.
        assertEquals(Arrays.asList("title", "concat(a, ',', b) as x", "date:DESC"),
            QueryRequest.splitList(" title, concat(a, ',', b) as x ,,date:DESC"));
    }

    /** A clone (as the facet finder makes for its sub-search) changes nothing in the original. */
    @Test
    public void cloneIsIndependent() {
        QueryRequest r = new QueryRequest(new PhraseQuery("f", "a"));
        r.addFilter(new PhraseQuery("g", "b"));
        r.setRelevancyModelName("m");
        // The clone's facets, filters, query field, relevancy models and rows are changed; the
        // assertions below check that the original kept each value, so these parts must be copied,
        // not shared.
        QueryRequest c = r.clone();
        c.setFacets(new FacetRequest[0]);
        c.addFilter(new PhraseQuery("h", "c"));
        ((PhraseQuery) c.getQuery()).setField("other");
        c.setRelevancyModelName(null);
        c.setRows(0);
        assertEquals(1, r.getFilters().size());
        assertEquals("f", ((PhraseQuery) r.getQuery()).getField());
        assertEquals(Arrays.asList("m"), r.getRelevancyModelNames());
        assertEquals(QueryRequest.DEFAULT_ROWS, r.getRows());
    }

    /**
     * Writes the value through Java object serialization into memory and reads it back as a new
     * object.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        out.close();
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /** Requests and responses travel between nodes as serialized messages and keep their contents. */
    @Test
    public void messagesSurviveSerialization() throws Exception {
        // The phrase holds a NEAR of an exact term and a wildcard term; the boost set on it is
        // expected back as getBoost() 150 on the first clause of the copy.
        PhraseQuery phrase = new PhraseQuery("title", new PhraseNear(true, 0, new SearchTerm("red"), new WildcardTerm("sho*")));
        phrase.setParameter("boost", 150);
        QueryRequest r = new QueryRequest(new BooleanAndQuery(phrase, new BooleanNotQuery(new PhraseQuery("f", "x"))));
        r.addFilter(new FacetQuery("color", "red"));
        r.addSort(new Sort("date", Sort.SortOrder.DESCENDING));
        FacetRequest facet = new FacetRequest("color");
        facet.setMaxBuckets(5);
        r.addFacet(facet);
        // Zones are set through the generic property, yet getZones reads them on both the original
        // and the copy.
        r.setProperty(QueryRequest.ZONES_PROPERTY, "a");
        r.setWorkflowQueue(new String[] {"search"});

        QueryRequest rc = copy(r);
        assertEquals(r.getQuery().toString(), rc.getQuery().toString());
        assertEquals(150, ((BooleanAndQuery) rc.getQuery()).get(0).getBoost());
        assertEquals("FACET(color:red)", rc.getFilters().get(0).toString());
        assertEquals(r.getSort(), rc.getSort());
        assertEquals(5, rc.getFacets().get(0).getMaxBuckets());
        assertEquals(r.getZones(), rc.getZones());
        assertEquals(Arrays.asList("search"), workflows(rc.getWorkflowQueue()));

        // A response built from the request keeps that request, which is serialized along with it.
        QueryResponse response = new QueryResponse(r);
        SearchDocumentList docs = new SearchDocumentList();
        SearchDocument doc = new SearchDocument("d1");
        doc.addValue("title", "Red shoes");
        // The .score value is what getScore returns after the copy.
        doc.addValue(".score", 1.5f);
        docs.add(doc);
        // numberFound on the document list is what the response reports as total rows.
        docs.setNumberFound(42);
        response.setDocuments(docs);
        FacetResponse colors = new FacetResponse("color");
        colors.add(new TermFacetBucket("red", 3));
        colors.setAttribute("tokenized", Boolean.TRUE);
        FacetStatistics stats = new FacetStatistics();
        stats.setMin(1L);
        colors.setStatistics(stats);
        response.setFacets(new FacetResponse[] {colors});
        // Feedback takes a source, a key and a message; only the message is checked after the
        // copy.
        response.addFeedback("engine", "engine.warning", "slow");

        QueryResponse back = copy(response);
        assertEquals(42, back.getTotalRows());
        assertEquals("Red shoes", back.getDocuments().get(0).getFirstValue("title").stringValue());
        assertEquals(1.5f, back.getDocuments().get(0).getScore(), 0);
        assertEquals("d1", back.getDocuments().get(0).getId());
        FacetResponse f = back.getFacets().get(0);
        assertEquals("red", f.getBuckets().get(0).getLabel());
        assertEquals(3, f.getBuckets().get(0).getCount());
        assertEquals(Boolean.TRUE, f.getAttribute("tokenized"));
        assertEquals(1L, f.getStatistics().getMin());
        assertEquals("slow", back.getFeedback().get(0).getMessage());
        assertEquals(r.getQuery().toString(), back.getQueryRequest().getQuery().toString());
    }

    /** A response takes over the request's route so it travels on through the workflow. */
    @Test
    public void responseCarriesRequestRoute() {
        QueryRequest r = new QueryRequest("x");
        r.setWorkflowQueue(new String[] {"search"});
        r.getMetadata().setRequestIp("127.0.0.1");
        QueryResponse response = new QueryResponse(r);
        // The response shares the request's client id, workflow queue and request metadata, and
        // starts with zero rows.
        assertEquals(r.getClientId(), response.getClientId());
        assertEquals(Arrays.asList("search"), workflows(response.getWorkflowQueue()));
        assertEquals("127.0.0.1", response.getMetadata().getRequestIp());
        assertEquals(0, response.getTotalRows());
        response.addFeedback("engine", "engine.warning", "slow");
        // Changing the clone's feedback and its request's rows leaves the original with one
        // feedback entry and default rows, so clone copies both the feedback list and the request.
        QueryResponse copy = response.clone();
        copy.addFeedback("x", "y", "z");
        copy.getQueryRequest().setRows(1);
        assertEquals(1, response.getFeedback().size());
        assertEquals(QueryRequest.DEFAULT_ROWS, response.getQueryRequest().getRows());
    }
}
