package com.bradato.platform.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.app.NodeStart;
import com.bradato.client.ContentFeeder;
import com.bradato.platform.perfmon.api.MonitoringApi;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node's core job with its own index: documents fed to the ingest workflow reach the engine
 * through the index's content dispatcher, a commit makes them searchable, and a query sent
 * through the search client to the query workflow comes back with them; the admin web
 * application's Component States page shows the components that processed them, and its
 * Relevancy page (which queries the workflow {@code search}, here one calling {@code searcher})
 * lists them with both models' scores.
 */
public class NodeIndexTest {

  private static NodeStart node;

  @BeforeClass
  public static void startNode() throws Exception {
    // nextInt(40000) gives a base port from 20000 to 59999, so separate runs rarely collide.
    int port = 20000 + new Random().nextInt(40000);
    // The index "docs" has two content and two query dispatchers, one on the default workflows and
    // one on "indexer2" and "searcher2".
    node = NodeStart.start("demo", "node1", "conf/demo.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'"
        + " xmlns:f='http://www.bradato.com/configuration/features/core'>\n"
        + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='" + port + "'/></nodes>\n"
        + "  <nodesets><nodeset name='all'><include name='node1'/></nodeset></nodesets>\n"
        + "  <layout default-service-nodeset='all' default-connector-nodeset='all' default-ingest-nodeset='all' default-query-nodeset='all'/>\n"
        + " </topology>\n"
        + " <features><f:deployWebapp name='admin' nodeset='all' contextPath='admin' directory='webapps/admin'/><f:index name='docs'>"
        + "<f:writer search='false'/><f:searchers rows='1'/><f:contentDispatchers><f:dispatcher/><f:dispatcher workflow='indexer2'/></f:contentDispatchers>"
        + "<f:queryDispatchers><f:dispatcher/><f:dispatcher workflow='searcher2'/></f:queryDispatchers></f:index>"
        + "<f:relevancyFeatureSet name='fs'><f:termBoost name='title' field='title'/><f:fieldBoost name='length' field='length'/></f:relevancyFeatureSet>"
        + "<f:relevancyModel name='clicks'><f:feature name='title' weight='1'/></f:relevancyModel></features>\n"
        + " <workflows><workflow name='indexer' type='ingest'/><workflow name='searcher' type='query'/><workflow name='indexer2' type='ingest'/><workflow name='searcher2' type='query'/><workflow name='search' type='query'><subflow name='searcher'/></workflow></workflows>\n"
        + " <schema name='default' defaultSearchField='content'><field name='*' type='STRING'/>"
        + "<field name='title' type='STRING'/><field name='content' type='TEXT'/></schema>\n"
        + "</bradato>\n");
  }

  @AfterClass
  public static void stopNode() {
    if (node != null) {
      // node is null when startup failed, so there is nothing to close.
      node.close();
    }
  }

  private static IngestDocument doc(String id, String title, String content) {
    IngestDocument doc = new IngestDocument(id);
    doc.setField("title", title);
    doc.setField("content", content);
    return doc;
  }

  @Test
  public void fedDocumentsAreFoundAfterACommit() throws Exception {
    ContentFeeder feeder = new ContentFeeder();
    // a dispatcher that names no workflow joins "indexer" (ingest) or "searcher" (query)
    feeder.setIngestWorkflowName("indexer");
    feeder.feed(doc("1", "one", "the quick brown fox"));
    // the index's second dispatchers join the workflows they name
    ContentFeeder second = new ContentFeeder();
    second.setIngestWorkflowName("indexer2");
    second.feed(doc("2", "two", "a lazy dog"));
    QueryRequest request = new QueryRequest("fox");
    request.setWorkflowQueue(new String[] { "searcher" });
    SearchClient client = ServiceFactory.getService(SearchClient.class);
    // Both feeds must finish before the commit, so that the commit holds both documents.
    assertTrue(feeder.waitForCompletion(30000L));
    assertTrue(second.waitForCompletion(30000L));
    feeder.commit();
    // the searcher opens the writer's commit a moment after it is made
    QueryResponse response = client.search(request);
    // The search is retried every 200 ms for up to 30 s, until the commit is visible.
    for (long end = System.currentTimeMillis() + 30000L; response.getTotalRows() == 0 && System.currentTimeMillis() < end;) {
      Thread.sleep(200L);
      response = client.search(request);
    }
    // Only document 1 contains "fox".
    assertEquals(1, response.getTotalRows());
    assertEquals("1", response.getDocuments().get(0).getId());
    request = new QueryRequest("dog");
    request.setWorkflowQueue(new String[] { "searcher2" });
    // The earlier loop already waited for the commit, so this search runs once.
    assertEquals("2", client.search(request).getDocuments().get(0).getId());
  }

  @Test
  public void componentStatesListTheComponentsThatProcessedDocuments() throws Exception {
    // opened once the node's metrics are registered, long before the performance monitor's first rates
    MonitoringApi perfmon = ServiceFactory.getService(MonitoringApi.class);
    // The metric is polled every 100 ms for up to 30 s.
    for (long end = System.currentTimeMillis() + 30000L; perfmon.getMetricInstanceByName("component.docs").isEmpty() && System.currentTimeMillis() < end;) {
      Thread.sleep(100L);
    }
    page("componentstates");
    ContentFeeder feeder = new ContentFeeder();
    feeder.setIngestWorkflowName("indexer");
    feeder.feed(doc("3", "three", "a quick stage"));
    assertTrue(feeder.waitForCompletion(30000L));
    // listed with its documents and messages once sampled twice, a minute apart: the fast sink too
    String html = page("componentstates");
    // The page is polled every 2 s for up to 150 s, which leaves room for two samples a minute
    // apart.
    for (long end = System.currentTimeMillis() + 150000L; !listed(html) && System.currentTimeMillis() < end;) {
      Thread.sleep(2000L);
      html = page("componentstates");
    }
    assertTrue(html, listed(html));
    // The stats command must report a documentsProcessed count other than "0" for the sink.
    assertNotEquals("0", page("componentstates?cmd=stats&componentName=sink.sink&attribute=documentsProcessed"));
  }

  @Test
  public void relevancyPageListsTheResultsWithBothModelsScores() throws Exception {
    ContentFeeder feeder = new ContentFeeder();
    feeder.setIngestWorkflowName("indexer");
    feeder.feed(doc("4", "four", "a plain teaser"));
    assertTrue(feeder.waitForCompletion(30000L));
    feeder.commit();
    // Compare with the default query, the project's model against the default: without terms the
    // model's only weighted feature, the title's term boost, is dropped, and it scores as a sum of
    // nothing; the query's own scoring gives *:* nothing either
    String path = "relevancy?query=*%3A*&rel1=clicks&hits=10&zones=*&title=title&text=content";
    // The row for "four" must show 0.0 under both models.
    Pattern row = Pattern.compile("<td>four</td><td>0\\.0</td><td>0\\.0</td><td>a plain teaser</td>");
    String html = page(path);
    for (long end = System.currentTimeMillis() + 30000L; !row.matcher(html).find() && System.currentTimeMillis() < end;) {
      Thread.sleep(200L);
      html = page(path);
    }
    assertTrue(html, row.matcher(html).find());
    // both selects offer the servlet's default model, Model 2's here
    assertTrue(html, html.contains("<select name=\"rel1\"><option >default</option><option selected=\"selected\">clicks</option></select>"));
    assertTrue(html, html.contains("<select name=\"rel2\"><option selected=\"selected\">default</option><option >clicks</option></select>"));
  }

  private static boolean listed(String html) {
    // The row pattern is: the component's name, a positive count, any cell, then a cell starting
    // with a nonzero digit.
    String row = "<td>%s</td><td>[1-9]\\d*</td><td>[^<]*</td><td>[1-9]";
    return Pattern.compile(String.format(row, "indexer.docs-content-dispatcher")).matcher(html).find()
        && Pattern.compile(String.format(row, "sink.sink")).matcher(html).find();
  }

  private static String page(String path) throws Exception {
    // The admin web application is served on the node's webapps port offset.
    try (InputStream in = new URL("http://127.0.0.1:" + Platform.instance.getPort(DefaultEndpoints.Ports.WEBAPPS_PORT_OFFSET) + "/admin/" + path).openStream()) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }
}
