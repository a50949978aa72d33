/*
 * Checks that a node whose project runs in clustered mode leaves indexing and searching to
 * separate index services. The test starts the node with the project file and properties, writes
 * the same two files into the node's home and deploys them to the node's ZooKeeper, prepares the
 * index environment, then starts a writer and a reader service in this JVM. Two documents are fed
 * and committed, and a query is repeated until the reader returns the matching one. The node's own
 * EngineServer must hold no engine, and the services are shut down in a finally block before
 * try-with-resources closes the node.
 */
package com.bradato.platform.engine.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.app.NodeStart;
import com.bradato.app.config.zookeeper.DeployProject;
import com.bradato.app.config.zookeeper.ZookeeperSecurityInfo;
import com.bradato.client.ContentFeeder;
import com.bradato.commandline.AieMain;
import com.bradato.platform.engine.EngineServer;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.service.ServiceFactory;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The clustered job: a node of a project whose index runs in index processes (a writer and a
 * reader, started in this JVM as AieIndexLauncher.runMain starts them) feeds and queries their
 * engines, which its dispatchers find in ZooKeeper; the node serves no engine itself.
 */
public class ClusteredNodeTest {

  /**
   * Clustered mode plus an HDFS home given as a file URI under the temp directory; the same text
   * is handed to the node at start and to the deploy tool.
   */
  private static final String PROPERTIES = "platform.mode=Clustered\n"
      + "bradato.hdfs.home=" + new File(System.getProperty("java.io.tmpdir"), "clustered-node-test").toURI() + "\n";

  /**
   * Builds the service for index docs in the writer or reader role, gives it the ZooKeeper
   * security info, and runs it on a daemon thread named after the role. waitForStartup blocks
   * before the exit code is checked, and any code other than 0 fails the test. It is called only
   * after initializeEnvironment.
   */
  private static IndexService start(boolean writer) throws Exception {
    IndexService service = AieIndexLauncher.createService("docs", writer, -1);
    service.setSecurityInfo(ZookeeperSecurityInfo.getSecurityInfo());
    Thread t = new Thread(service, writer ? "writer" : "reader");
    t.setDaemon(true);
    t.start();
    service.waitForStartup();
    assertEquals(0, service.getExitCode());
    return service;
  }

  private static IngestDocument doc(String id, String content) {
    IngestDocument doc = new IngestDocument(id);
    doc.setField("content", content);
    return doc;
  }

  @Test
  public void aClusteredNodeFeedsAndQueriesTheIndexProcesses() throws Throwable {
    // The base port is drawn from 20000 to 59999, so repeated runs are unlikely to meet a port
    // still in use; the index docs stores on fs, its writer does not search and its searchers take
    // rows 1.
    String xml = "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'"
        + " xmlns:f='http://www.bradato.com/configuration/features/core'>\n"
        + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='" + (20000 + new Random().nextInt(40000)) + "'/></nodes>\n"
        + "  <nodesets><nodeset name='all'><include name='node1'/></nodeset></nodesets>\n"
        + "  <layout default-service-nodeset='all' default-connector-nodeset='all' default-ingest-nodeset='all' default-query-nodeset='all'/>\n"
        + " </topology>\n"
        + " <features><f:index name='docs'><f:storage class='fs'/><f:writer search='false'/><f:searchers rows='1'/></f:index></features>\n"
        + " <workflows><workflow name='indexer' type='ingest'/><workflow name='searcher' type='query'/></workflows>\n"
        + " <schema name='default' defaultSearchField='content'><field name='*' type='STRING'/><field name='content' type='TEXT'/></schema>\n"
        + "</bradato>\n";
    Map<String, String> files = new LinkedHashMap<String, String>();
    files.put("conf/p1.xml", xml);
    files.put("conf/bradato.properties", PROPERTIES);
    // The node is closed only after the inner finally has shut both services down.
    try (NodeStart node = NodeStart.start("p1", "node1", files)) {
      // the deploy tool (behind the node's licence stub on this thread) publishes the index's models
      File project = new File(node.getHome(), "p1/conf/p1.xml");
      FileUtils.writeStringToFile(project, xml, "UTF-8");
      File properties = new File(node.getHome(), "p1/conf/bradato.properties");
      FileUtils.writeStringToFile(properties, PROPERTIES, "UTF-8");
      // The deploy tool runs in-process with --replace, the node's connect string, project p1,
      // both files and -a; its return value must be 0 before any service starts.
      assertEquals(0, new AieMain().execute(new String[] { DeployProject.class.getName(), "--replace",
          "-z", node.getZooKeeperConnectString(), "-n", "p1", "-f", project.getPath(), "-f", properties.getPath(), "-a" }));
      // Must come before start(), which creates the services from this environment.
      AieIndexLauncher.initializeEnvironment(node.getZooKeeperConnectString(), "p1", "default", -1);
      IndexService writer = start(true);
      IndexService reader = start(false);
      try {
        ContentFeeder feeder = new ContentFeeder();
        feeder.setIngestWorkflowName("indexer");
        // Only document 1 holds the word fox, so exactly one row is expected.
        feeder.feed(doc("1", "the quick brown fox"), doc("2", "a lazy dog"));
        assertTrue(feeder.waitForCompletion(30000L));
        feeder.commit();
        QueryRequest request = new QueryRequest("fox");
        request.setWorkflowQueue(new String[] { "searcher" });
        SearchClient client = ServiceFactory.getService(SearchClient.class);
        QueryResponse response = client.search(request);
        // The commit reaches the reader some time later, so the query is repeated every 200 ms for
        // up to 30 s while it finds nothing.
        for (long end = System.currentTimeMillis() + 30000L; response.getTotalRows() == 0 && System.currentTimeMillis() < end;) {
          Thread.sleep(200L);
          response = client.search(request);
        }
        assertEquals(1, response.getTotalRows());
        assertEquals("1", response.getDocuments().get(0).getId());
        // Zero engines on the node shows that the fed and found documents went through the index
        // services.
        assertEquals(0, node.getConfiguration().getApplicationContext().getBean(EngineServer.class).getEngineCount());
      } finally {
        // The reader stops first, then the writer.
        reader.shutdown();
        writer.shutdown();
      }
    }
  }
}
