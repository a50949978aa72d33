/*
 * Starts one node from a project written inline, feeds it three documents and runs searches
 * through its query workflow to check the features the project declares. The class setup writes a
 * temporary autowarm query file, attaches a writer appender to the query response and error
 * loggers, and starts the node on a random base port. It then feeds and commits the documents and
 * polls until the searcher sees them, so each test only searches. All the tests share the one
 * node, its index and the query log buffer, so the log test checks only that the lines it expects
 * are present.
 */
package com.bradato.app.config.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.admin.api.SearchCacheStatus;
import com.bradato.app.NodeStart;
import com.bradato.client.ContentFeeder;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineMode;
import com.bradato.platform.transformer.query.AbstractQueryTransformer;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.RangeFacetRequest;
import com.bradato.sdk.search.facet.ShallowMode;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.service.ServiceFactory;

import java.io.File;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The query features a project declares in its features, on a node with an index: the facet
 * finder adds the facets that suit a query, a query that finds nothing is resubmitted through the
 * project's spell check workflow, the autowarm queries run on a searcher before it goes live,
 * queries are written to the query log, and a scoring model scores the queries that name it.
 */
public class QueryFeaturesNodeTest {

  /** The project's spelling corrector, the component of its spell check workflow. */
  public static class Speller extends AbstractQueryTransformer {
    /**
     * Rewrites the literal text brwn to brown in the query string and returns no feedback; it
     * casts the query to QueryString, which is what the spelling test sends.
     */
    @Override
    public List<QueryFeedback> processQuery(QueryRequest query) {
      query.setQuery(new QueryString(((QueryString) query.getQuery()).getQueryString().replace("brwn", "brown")));
      return Collections.emptyList();
    }
  }

  /**
   * Buffer that both query loggers write to; it is static so the appender added once in setup
   * keeps collecting through every test.
   */
  private static final StringWriter QUERY_LOG = new StringWriter();
  /**
   * The running node shared by all tests; it stays null if the start throws, which the teardown
   * checks before closing.
   */
  private static NodeStart node;

  @BeforeClass
  public static void startNode() throws Exception {
    File warm = File.createTempFile("warm", ".txt");
    warm.deleteOnExit();
    // The file holds a single warm query, q=cow, which is the query the autowarm test later
    // repeats.
    FileUtils.write(warm, "cows,q=cow\n", "UTF-8");
    WriterAppender log = new WriterAppender(new SimpleLayout(), QUERY_LOG);
    // The loggers are looked up by name, so the appender receives the node's query log lines
    // without any change to the node's configuration.
    Logger.getLogger("Bradato.QueryResponseLog").addAppender(log);
    Logger.getLogger("Bradato.QueryErrorLog").addAppender(log);
    // The base port falls between 20000 and 59999, chosen anew on each run instead of a fixed
    // number.
    int port = 20000 + new Random().nextInt(40000);
    // Index docs has a writer that does not search and one searcher. The facet finder runs first
    // in the searcher workflow, and the spell check resubmit uses the spelling workflow, whose one
    // component is Speller. The schema makes category a facet and price a double, which the facet
    // tests rely on.
    node = NodeStart.start("demo", "node1", "conf/demo.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'"
        + " xmlns:f='http://www.bradato.com/configuration/features/core'>\n"
        + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='" + port + "'/></nodes>\n"
        + "  <layout default-service-nodeset='*' default-connector-nodeset='*' default-ingest-nodeset='*' default-query-nodeset='*'/>\n"
        + " </topology>\n"
        + " <features><f:index name='docs'><f:writer search='false'/><f:searchers rows='1'/></f:index>\n"
        + "  <f:facetFinder name='ff' index='docs' component='findFacets'><f:queryProcessing><f:where workflow='searcher' position='first'/></f:queryProcessing></f:facetFinder>\n"
        + "  <f:spellCheckResubmit name='spell' index='docs' spellCheckWorkflow='spelling'><f:where workflow='searcher'/></f:spellCheckResubmit>\n"
        + "  <f:autowarm name='warm' index='docs' queryFile='" + warm.getAbsolutePath() + "' queryCompileWorkflow='compile'/>\n"
        + "  <f:queryLogging name='queryLogging' workflow='searcher'/>\n"
        + "  <f:scoringModel name='flat' class='tfidf'/>\n"
        + " </features>\n"
        + " <components><component name='findFacets' class='com.bradato.platform.transformer.query.FindFacets'>"
        + "<properties><property name='minDocuments' value='2'/></properties></component>"
        + "<component name='speller' class='" + Speller.class.getName() + "'/></components>\n"
        + " <workflows><workflow name='indexer' type='ingest'/><workflow name='searcher' type='query'/>"
        + "<workflow name='compile' type='query'/><workflow name='spelling' type='query'><queryTransformer name='speller'/></workflow></workflows>\n"
        + " <schema name='default' defaultSearchField='content'><field name='*' type='STRING'/>"
        + "<field name='category' type='STRING' facet='true'/><field name='content' type='TEXT'/>"
        + "<field name='price' type='DOUBLE'/></schema>\n"
        + "</bradato>\n");
    ContentFeeder feeder = new ContentFeeder();
    feeder.setIngestWorkflowName("indexer");
    // Every document contains brown; categories are a, b and a, and prices -2.5, -0.5 and 1.5 each
    // fall in a different range of the range facet test.
    feeder.feed(doc("1", "a", "the quick brown fox", -2.5), doc("2", "b", "the lazy brown dog", -0.5),
        doc("3", "a", "brown brown cow", 1.5));
    // waitForCompletion gives false if the feed is not done within 30 seconds, which fails setup
    // before the commit.
    assertTrue(feeder.waitForCompletion(30000L));
    feeder.commit();
    // the searcher opens the writer's commit a moment after it is made
    for (long end = System.currentTimeMillis() + 30000L; search(new QueryRequest("quick")).getTotalRows() == 0 && System.currentTimeMillis() < end;) {
      Thread.sleep(200L);
    }
  }

  @AfterClass
  public static void stopNode() {
    if (node != null) {
      node.close();
    }
  }

  private static IngestDocument doc(String id, String category, String content, double price) {
    IngestDocument doc = new IngestDocument(id);
    doc.setField("category", category);
    doc.setField("content", content);
    doc.setField("price", price);
    return doc;
  }

  private static QueryResponse search(QueryRequest request) throws Exception {
    // Every search is sent to the searcher workflow, where the facet finder, the spell check
    // resubmit and query logging are placed.
    request.setWorkflowQueue(new String[] { "searcher" });
    return ServiceFactory.getService(SearchClient.class).search(request);
  }

  @Test
  public void theFacetFinderAddsTheFacetsOfTheResults() throws Exception {
    QueryRequest request = new QueryRequest("brown");
    // In results mode with a count of one, the finder adds one facet from the hits; brown matches
    // all three documents, so category counts a twice and b once.
    request.setFacetFinderMode(QueryRequest.FacetFinderMode.RESULTS);
    request.setFacetFinderCount(1);
    assertEquals("[category[a (2), b (1)]]", search(request).getFacets().toString());
  }

  @Test
  public void aRangeFacetCountsNegativeValuesInTheirRanges() throws Exception {
    RangeFacetRequest facet = new RangeFacetRequest("price");
    facet.addRange(new FacetRange("low", -3, -1));
    facet.addRange(new FacetRange("minus", -1, 0));
    facet.addRange(new FacetRange("plus", 0, 2));
    // a sampled facet is computed from the documents' values
    facet.setShallowMode(ShallowMode.SAMPLE);
    QueryRequest request = new QueryRequest("brown");
    request.addFacet(facet);
    // Each price falls inside one range with no value on a boundary: -2.5 in low, -0.5 in minus
    // and 1.5 in plus, so each counts one.
    assertEquals("[price[low (1), minus (1), plus (1)]]", search(request).getFacets().toString());
  }

  @Test
  public void aQueryThatFindsNothingIsResubmittedWithTheSpellingCorrected() throws Exception {
    QueryRequest request = new QueryRequest("brwn");
    // One resubmit is allowed: brwn finds nothing, the spelling workflow rewrites it to brown, and
    // the second run finds all three documents.
    request.setMaxResubmits(1);
    QueryResponse response = search(request);
    assertEquals(3, response.getTotalRows());
    // The response carries the corrected request, so its query is the rewritten string.
    assertEquals("QUERYSTRING(simple, \"brown\")", response.getQueryRequest().getQuery().toString());
  }

  @Test
  public void theAutowarmQueriesRunOnTheSearcherBeforeItGoesLive() throws Exception {
    BradatoEngine searcher = null;
    // The engine in read-only mode is the searcher, as opposed to the index writer; if several
    // match, the last one found is kept.
    for (BradatoEngine engine : node.getConfiguration().getApplicationContext().getBeansOfType(BradatoEngine.class).values()) {
      if (engine.getEngineMode() == EngineMode.READONLY) {
        searcher = engine;
      }
    }
    SearchCacheStatus before = searcher.getIndexStatus().getSearchCacheStatus();
    assertEquals(1, search(new QueryRequest("cow")).getTotalRows());
    // the warmed query's results are in the search cache already
    SearchCacheStatus after = searcher.getIndexStatus().getSearchCacheStatus();
    // The cow query adds one cache hit and no insert, which shows its result was already cached by
    // the autowarm run.
    assertEquals(before.getHits() + 1, after.getHits());
    assertEquals(before.getInserts(), after.getInserts());
  }

  @Test
  public void queriesAreWrittenToTheQueryLog() throws Exception {
    search(new QueryRequest("lazy"));
    try {
      // A query string in an unknown language makes the search fail; the exception is swallowed
      // because only the log line matters here.
      search(new QueryRequest(new QueryString("x", "nolanguage")));
    } catch (Exception expected) {
      // the query receiver logs the failed query
    }
    String log = QUERY_LOG.toString();
    // Each response log line holds the workflow, the URL-encoded request, a status and a count:
    // the lazy query ends OK with one hit, the failed one with its error code and zero.
    assertTrue(log, log.contains("INFO - node://searcher - - ["));
    assertTrue(log, log.contains("q=lazy&q.type=simple&workflows=node%3A%2F%2Fsearcher\" OK 1 "));
    assertTrue(log, log.contains("q=x&q.type=nolanguage&workflows=node%3A%2F%2Fsearcher\" SEARCH_ENGINE-24 0 "));
  }

  @Test
  public void aScoringModelScoresTheQueriesThatNameIt() throws Exception {
    float[] scores = new float[3];
    // The same query is scored three ways: with no model, with the feature named flat, and with
    // tfidf named directly.
    String[] models = { null, "flat", "tfidf" };
    for (int i = 0; i < models.length; i++) {
      QueryRequest request = new QueryRequest("fox");
      request.setProperty("scoringmodel", models[i]);
      // fox appears only in document 1, so the first result's score is the one compared.
      scores[i] = search(request).getDocuments().get(0).getScore();
    }
    // flat is a tf-idf model; a query naming no model is scored by the default BM25 model
    assertNotEquals(scores[0], scores[1], 0f);
    // A delta of zero asks for exact equality between the flat and tfidf scores.
    assertEquals(scores[2], scores[1], 0f);
  }
}
