package com.bradato.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.app.NodeStart;
import com.bradato.client.ContentFeeder;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineServer;
import com.bradato.platform.service.RemoteIngestApiFactory;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.service.IngestApi;
import com.bradato.service.ServiceDiscoveryHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tools that work on a project's running node, as AieMain runs them: the services it lists,
 * and the index message senders, whose messages go through the ingest workflow to the index's
 * writer while the sender waits for them in the audit.
 */
public class NodeToolsTest {

  /**
   * One node serves every test of the class; it is started once before them and closed after them.
   */
  private static NodeStart node;

  @BeforeClass
  public static void startNode() throws Exception {
    // the services are registered on the base port property, which the node's receivers take too
    node = NodeStart.start("demo", "node1", "conf/demo.xml", "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'"
        + " xmlns:f='http://www.bradato.com/configuration/features/core'>"
        + "<topology><nodes><node name='node1' host='127.0.0.1' baseport='${baseport}'/></nodes>"
        + "<nodesets><nodeset name='all'><include name='node1'/></nodeset></nodesets>"
        + "<layout default-service-nodeset='all' default-connector-nodeset='all' default-ingest-nodeset='all' default-query-nodeset='all'/>"
        + "</topology><features><f:index name='docs'><f:writer search='false'/><f:searchers rows='1'/></f:index></features>"
        + "<workflows><workflow name='indexer' type='ingest'/><workflow name='searcher' type='query'/></workflows>"
        + "<schema name='default' defaultSearchField='content'><field name='*' type='STRING'/><field name='content' type='TEXT'/></schema>"
        + "</bradato>");
  }

  @AfterClass
  public static void stopNode() {
    // If startNode throws before the assignment, node is still null and there is nothing to close.
    if (node != null) {
      node.close();
    }
  }

  /**
   * AieMain takes the tool's class name first, then the ZooKeeper connect string and the project
   * name, then the tool's own options; the returned value is the tool's exit code.
   */
  private static int run(Class<?> tool, String... options) throws Throwable {
    List<String> args = new ArrayList<String>(Arrays.asList(tool.getName(), "-z", node.getZooKeeperConnectString(), "-n", "demo"));
    args.addAll(Arrays.asList(options));
    return new AieMain().execute(args.toArray(new String[0]));
  }

  /**
   * The senders are given the ingest workflow "indexer" from the configuration above.
   */
  private static int send(Class<?> sender) throws Throwable {
    return run(sender, "-W", "indexer");
  }

  private static IndexEngineStatus writer() throws BradatoException {
    // The component path names the writer of the index "docs" from the configuration.
    BradatoEngine engine = node.getConfiguration().getApplicationContext().getBean(EngineServer.class).getComponent("/docs/writer");
    return engine.getIndexStatus();
  }

  private static IngestDocument doc(int id) {
    IngestDocument doc = new IngestDocument(String.valueOf(id));
    doc.setField("content", "document " + id);
    return doc;
  }

  /** Waits for the writer's counts: it takes the messages a moment after the workflow hands them on. */
  private static void await(int commits, int optimizes) throws Exception {
    // Polls every 100 ms for up to 30 s. The equality checks afterwards also fail if a count goes
    // past the expected one.
    for (long end = System.currentTimeMillis() + 30000L; System.currentTimeMillis() < end
        && (writer().getCommitCount() < commits || writer().getOptimizeCount() < optimizes);) {
      Thread.sleep(100L);
    }
    assertEquals(commits, writer().getCommitCount());
    assertEquals(optimizes, writer().getOptimizeCount());
  }

  @Test
  public void theSendersCommitBackUpAndOptimizeTheIndex() throws Throwable {
    ContentFeeder feeder = new ContentFeeder();
    feeder.setIngestWorkflowName("indexer");
    // Counts are taken relative to the writer's current count because the node is shared: the HTTP
    // test's commit may already have reached the writer.
    int commits = writer().getCommitCount();
    feeder.feed(doc(0));
    // Waits until doc 0 is through the workflow, so the commit sent next takes it in.
    assertTrue(feeder.waitForCompletion(30000L));
    assertEquals(0, send(CommitSender.class));
    await(commits + 1, 0);
    // six segments, more than an optimize leaves; the backup commits the last one first
    for (int i = 1; i <= 5; i++) {
      feeder.feed(doc(i));
      // Docs 1 to 4 are committed one at a time, bringing the count to commits + 5; doc 5 stays
      // uncommitted for the backup, which brings it to commits + 6.
      if (i < 5) {
        feeder.commit();
        await(commits + 1 + i, 0);
      }
    }
    assertTrue(feeder.waitForCompletion(30000L));
    assertEquals(0, send(BackupSender.class));
    await(commits + 6, 0);
    // The optimize raises only the optimize count, so the commit count stays at commits + 6.
    assertEquals(0, send(OptimizeSender.class));
    await(commits + 6, 1);
  }

  @Test
  public void listServicesShowsTheNodesServices() throws Throwable {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // Captures standard output. The finally block restores it even when the tool fails.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      assertEquals(0, run(ListServices.class));
    } finally {
      System.setOut(old);
    }
    String text = out.toString("UTF-8");
    // the node's log shares standard output: its lines may come between the tool's
    String listed = text.replaceAll("(?m)^(?!Service: |  instance: ).*\\R", "");
    // The service line must be followed directly by its instance line; %n gives the line separator
    // that println writes.
    assertTrue(text, listed.contains(String.format("Service: %s%n  instance: ", IngestApi.class.getName())));
  }

  @Test
  public void aMessageWithoutReplyReachesTheNodeOverHttp() throws Exception {
    // as a process that is no node reaches the ingest service: through its registration
    RemoteIngestApiFactory factory = new RemoteIngestApiFactory();
    // Takes the first instance registered for IngestApi; the running node registered one, and
    // next() throws if there is none.
    factory.init(ServiceDiscoveryHelper.instance().queryForInstances(IngestApi.class.getName()).iterator().next(), null);
    final IngestApi remote = factory.getApi(IngestApi.class);
    // The feeder's messages go through the remote API instead of its own send path.
    ContentFeeder feeder = new ContentFeeder() {
      @Override
      protected void sendMessageInternal(PlatformMessage msg) throws BradatoException {
        remote.sendMessage(msg);
      }
    };
    feeder.setIngestWorkflowName("indexer");
    // A commit carries no documents, so only the message itself has to arrive and complete.
    feeder.commit();
    assertTrue(feeder.waitForCompletion(30000L));
  }
}
