package com.bradato.platform.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.admin.api.model.config.ZookeeperConfigurationManager;
import com.bradato.app.NodeStart;
import com.bradato.app.config.zookeeper.DeployProject;
import com.bradato.connector.runtime.ConnectorRuntimeTest;
import com.bradato.lucene.index.memory.MemoryIndexer;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.platform.tokenizer.TokenizerApi;
import com.bradato.platform.trigger.TriggerDictionary;
import com.bradato.platform.trigger.TriggerDictionaryBuilder;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.client.trigger.TriggerDefinition;
import com.bradato.sdk.client.trigger.TriggerDictionaryInfo;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.server.component.query.QueryTransformer;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Services of a node started behind the licence check, reached as their callers reach them: the
 * log4j service's level change, the tokenizer and trigger dictionaries, the diagnostic export of
 * the admin web application, its pages.
 */
public class NodeServicesTest {

  /** A user's query transformer: answers with the word its component definition gives it. */
  public static class Greeter implements QueryTransformer {
    /**
     * Set from the component's "word" property, "hello" in the node's configuration.
     */
    private String word;

    public void setWord(String word) {
      this.word = word;
    }

    @Override
    public List<QueryFeedback> processQuery(QueryRequest query) {
      return Collections.singletonList(new QueryFeedback("greeter", "word", word));
    }
  }

  private static NodeStart node;
  /** the admin web applications' port (the node's base port) */
  private static int port;
  /** the node's base port in the topology, from which its receivers take theirs */
  private static final int NODE_PORT = 20000 + new Random().nextInt(40000);

  @BeforeClass
  public static void startNode() throws Exception {
    // Set before the node starts, so the node's logging is configured from conf/log4j.xml.
    System.setProperty("log4j.configuration", "conf/log4j.xml");
    node = NodeStart.start("demo", "node1", "conf/demo.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'"
        + " xmlns:core='http://www.bradato.com/configuration/features/core'>\n"
        + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='" + NODE_PORT + "'/></nodes>\n"
        + "  <nodesets><nodeset name='all'><include name='node1'/></nodeset></nodesets>\n"
        + "  <layout default-service-nodeset='all' default-connector-nodeset='all' default-ingest-nodeset='all' default-query-nodeset='all'/>\n"
        + " </topology>\n"
        + " <features><core:deployWebapp name='admin' nodeset='all' contextPath='admin' directory='webapps/admin'/></features>\n"
        + " <components><component name='greeter' class='" + Greeter.class.getName() + "'><properties><property name='word' value='hello'/></properties></component></components>\n"
        + " <workflows><workflow name='greet' type='query'><queryTransformer name='greeter'/></workflow></workflows>\n"
        + " <connectors><connector name='folder'><scanner class='" + ConnectorRuntimeTest.CountingScanner.class.getName() + "'/></connector></connectors>\n"
        + "</bradato>\n");
    // the project's connector (no nodeset: it runs on the default connector nodeset) put in the store as the deploy puts it
    new DeployProject().putConnectors(node.getConfiguration());
    // Read only after the node has started.
    port = Platform.instance.getPort(DefaultEndpoints.Ports.WEBAPPS_PORT_OFFSET);
  }

  @AfterClass
  public static void stopNode() {
    if (node != null) {
      node.close();
    }
  }

  @Test
  public void logLevelIsSetThroughTheLog4jService() throws Exception {
    // a CGI request to the service's HTTP endpoint on the node's receiver port
    URL url = new URL("http://127.0.0.1:" + (NODE_PORT + DefaultEndpoints.Ports.RECEIVER_PORT_OFFSET.getOffset())
        + "/log4j?logger=com.bradato.example&level=DEBUG");
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      String reply = IOUtils.toString(in, StandardCharsets.UTF_8);
      assertTrue(reply, reply.contains("Log level for com.bradato.example changed to DEBUG"));
    }
    assertEquals(Level.DEBUG, Logger.getLogger("com.bradato.example").getLevel());
  }

  @Test
  public void triggersTagTheDocumentsTheyMatch() throws Exception {
    TokenizerApi tokenizer = ServiceFactory.getService(TokenizerApi.class);
    // Hyphen and punctuation are dropped: "snow-storm, 2!" gives "snow storm 2".
    assertEquals("snow storm 2", tokenizer.tokenize(null, Locale.ENGLISH, "snow-storm, 2!").toString());

    Schema s = new Schema("default");
    s.addField(new SchemaField("*", SchemaField.Type.STRING));
    s.addField(new SchemaField("body", SchemaField.Type.TEXT));
    IndexSchema schema = new IndexSchema(s, null);
    TriggerDictionaryInfo info = new TriggerDictionaryInfo("weather");
    info.setSchemaName("default");
    TriggerDictionaryBuilder builder = new TriggerDictionaryBuilder(info, schema);
    TriggerDefinition storm = new TriggerDefinition("storm", Locale.ENGLISH);
    // Matches rain or the exact phrase "snow storm".
    storm.setQuery(new QueryString("body:rain OR body:\"snow storm\""));
    storm.setEntity("weather");
    // The score lands in a field named after the entity: weather_score = 3.
    storm.setScore(3);
    builder.add(storm);
    TriggerDictionary dictionary = builder.toTriggerDictionary();

    IngestDocument stormy = document("a snow storm is coming");
    dictionary.process(schema, new MemoryIndexer(), stormy);
    assertEquals("storm", stormy.getField("trigger.names").getFirstValue().getValue());
    assertEquals("weather", stormy.getField("trigger.entities").getFirstValue().getValue());
    assertEquals(3, ((Number) stormy.getField("weather_score").getFirstValue().getValue()).intValue());

    // Both words are present but not as the phrase, and there is no rain, so no trigger fields are
    // added.
    IngestDocument calm = document("snow and a storm");
    dictionary.process(schema, new MemoryIndexer(), calm);
    assertNull(calm.getField("trigger.names"));
  }

  @Test
  public void diagnosticExportIsDownloadedWithTheNodesFiles() throws Exception {
    Map<String, String> full = export("full");
    // Configuration entries are named "config/conf/zoo:" followed by the file's store path.
    assertTrue(full.keySet().toString(), full.get("config/conf/zoo:/projects/demo/config/conf/demo.xml").contains("deployWebapp"));
    assertTrue(full.get("logs/bradato.log").contains("Bradato web server started"));
    assertTrue(full.containsKey("state/stackTraces.txt"));

    // custom: only the providers asked for; one set to false is left out even of a full export
    assertEquals("[logs/bradato.log]", export("custom?nodeLogs=true").keySet().toString());
    assertFalse(export("full?nodeLogs=false").containsKey("logs/bradato.log"));
  }

  @Test
  public void contentStorePageIsShown() throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/admin/contentstore").openConnection();
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("Content store: "));
    }
  }

  @Test
  public void adminPagesShowWhatTheNodeHolds() throws Exception {
    // a page of the admin web application, and a piece of what it shows of this node
    String[][] pages = { { "info", "<h1>System Information</h1>" },
        // a node's node sets, services (of the admin workflow the node runs), connectors (one naming no nodeset runs on the default connector nodeset), workflows
        { "multinode", "<td>all</td><td>documentReceiver, log4j, " }, { "multinode", "webappService</td><td>folder</td><td>greet</td>" },
        { "componentstates", "<th>% busy</th>" }, { "storeinfo", "Audit: com.bradato.sdk.client.audit.AuditReaderApi (ZooKeeperAuditStore)" },
        { "workflows_query", "QUERY workflows" }, { "systemhealth?cmd=systemhealth", "\"nodesdown\":0" } };
    for (String[] p : pages) {
      String html = page(p[0]);
      // The page's HTML is the failure message.
      assertTrue(p[0] + ": " + html, html.contains(p[1]));
    }
    // the icon the pages link to
    assertEquals("image/x-icon", new URL("http://127.0.0.1:" + port + "/admin/favicon.ico").openConnection().getContentType());
  }

  @Test
  public void removedWorkflowLeadsToTheIngestWorkflows() throws Exception {
    // a workflow added on Edit workflow and removed there, each reply followed as a browser does
    assertTrue(send("editWorkflow", "cmd=add&workflow=spare&type=INGEST").contains("Workflow+spare+added"));
    // page() puts "/admin/" before the Location, so the Location must be a path relative to the
    // admin application.
    String html = page(send("editWorkflow", "cmd=remove&workflow=spare"));
    // the ingest workflows (the node's sink), the removed one gone
    assertTrue(html, html.contains("workflow=sink\"") && !html.contains("workflow=spare\"") && !html.contains("workflow=greet\""));
  }

  @Test
  public void loggingSettingsFormSetsALevel() throws Exception {
    // the page's form, posted as a browser does
    Matcher mode = Pattern.compile("name=\"mode\" value=\"(\\w+)\"").matcher(page("loggingsetting"));
    assertTrue(mode.find());
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/admin/loggingsetting").openConnection();
    c.setDoOutput(true);
    // Redirects are not followed, so the 303 and its Location can be checked.
    c.setInstanceFollowRedirects(false);
    c.getOutputStream().write(("mode=" + mode.group(1) + "&loggerName=com.bradato.ui&level=warn").getBytes(StandardCharsets.UTF_8));
    assertEquals(303, c.getResponseCode());
    assertEquals(Level.WARN, Logger.getLogger("com.bradato.ui").getLevel());
    assertTrue(page("loggingsetting").contains("<td>com.bradato.ui</td><td>WARN</td>"));
  }

  @Test
  public void editedComponentAndWorkflowAreAppliedToTheRunningNode() throws Exception {
    // the Nodes page once shown is told of each change, which places the project's connector
    page("multinode");
    // the edit page's XML, changed and posted as a browser does
    Matcher xml = Pattern.compile("(?s)<textarea name=\"xml\"[^>]*>(.*)</textarea>").matcher(page("editComponent?component=greeter"));
    assertTrue(xml.find());
    // The textarea's text is HTML-escaped. It is unescaped before editing and URL-encoded when
    // posted.
    String greeter = StringEscapeUtils.unescapeHtml(xml.group(1));
    post("editComponent", "component=greeter&xml=" + URLEncoder.encode(greeter.replace("hello", "howdy"), "UTF-8"));
    assertEquals("[greeter word: howdy]", greet());
    // a stage taken out of its workflow and put back is made from its component as it is then
    post("editWorkflow", "cmd=save&workflow=greet&xml=" + URLEncoder.encode("<workflow name='greet' type='query'/>", "UTF-8"));
    assertEquals("[]", greet());
    // Changed while out of the workflow. Putting the stage back builds it from this definition, so
    // it answers "bye".
    post("editComponent", "component=greeter&xml=" + URLEncoder.encode(greeter.replace("hello", "bye"), "UTF-8"));
    post("editWorkflow", "cmd=save&workflow=greet&xml="
        + URLEncoder.encode("<workflow name='greet' type='query'><queryTransformer name='greeter'/></workflow>", "UTF-8"));
    assertEquals("[greeter word: bye]", greet());
    // the changes are kept in the project (conf/dynamic.xml) for the node's next start
    ZookeeperConfigurationManager manager = (ZookeeperConfigurationManager) node.getConfigurationManager();
    assertTrue(manager.getProjectApi().isContainsDynamicChanges());
    // and read back with the project's file as the node reads them when it starts
    manager.load();
    assertEquals("bye", manager.getConfiguration().getComponent("greeter").getProperty("word"));
  }

  @Test
  public void rejectedComponentEditLeavesItsWorkflowAsItWas() throws Exception {
    String before = greet();
    Matcher xml = Pattern.compile("(?s)<textarea name=\"xml\"[^>]*>(.*)</textarea>").matcher(page("editComponent?component=greeter"));
    assertTrue(xml.find());
    // a misspelt property: the greeter has no such setter, so the stage cannot be made of it
    String greeter = StringEscapeUtils.unescapeHtml(xml.group(1)).replace("word", "wrd");
    String location = send("editComponent", "component=greeter&xml=" + URLEncoder.encode(greeter, "UTF-8"));
    // PLATFORM-8 is the error the rejected edit's Location carries.
    assertTrue(location, location.contains("PLATFORM-8"));
    // The workflow still answers as it did before the edit.
    assertEquals(before, greet());
  }

  /** Posts an edit form; the reply sends the browser back to the page with its message. */
  private static void post(String path, String form) throws Exception {
    String location = send(path, form);
    assertTrue(location, location.contains("message=Updated+successfully"));
  }

  /** Posts a form; @return where the reply sends the browser */
  private static String send(String path, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/admin/" + path).openConnection();
    c.setDoOutput(true);
    c.setInstanceFollowRedirects(false);
    c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    // Every form post here must answer 303.
    assertEquals(303, c.getResponseCode());
    return c.getHeaderField("Location");
  }

  private static String greet() throws Exception {
    QueryRequest request = new QueryRequest("hello");
    request.setWorkflowQueue(new WorkflowQueue("greet"));
    return ServiceFactory.getService(SearchClient.class).search(request).getFeedback().toString();
  }

  private static String page(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/admin/" + path).openConnection();
    assertEquals(path, 200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  /** @return the entries of the export of a kind, name to text */
  private static Map<String, String> export(String kind) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/admin/diagnosticexport/" + kind).openConnection();
    assertEquals(200, c.getResponseCode());
    // The file name carries the kind without its query string: "full?nodeLogs=false" gives
    // "full_export_".
    assertTrue(c.getHeaderField("Content-Disposition").contains(kind.replaceAll("\\?.*", "") + "_export_"));
    // A TreeMap sorts the entry names, so keySet's text is stable.
    Map<String, String> entries = new TreeMap<String, String>();
    try (InputStream in = c.getInputStream(); ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
        // Reading the zip stream stops at the end of the current entry, so each value is exactly
        // one entry.
        entries.put(e.getName(), IOUtils.toString(zip, StandardCharsets.UTF_8));
      }
    }
    return entries;
  }

  private static IngestDocument document(String body) {
    // The body text also serves as the document id.
    IngestDocument doc = new IngestDocument(body);
    doc.setLocale(Locale.ENGLISH);
    doc.setField("body", body);
    return doc;
  }
}
