/*
 * One node, started once for the class from inline XML, runs with fault tolerance on, an index,
 * and an ingest workflow whose only stage is LoseOnce. The client poller's idle and polling
 * properties are set before the start and cleared after the close. The first test writes audit
 * records for two documents directly, waits until the summary shows both adds, and then runs a
 * loss check on that client at once. The second test feeds two documents through ContentFeeder,
 * one of which LoseOnce drops the first time, and checks the summary's counts once feeding
 * completes.
 */
package com.bradato.platform.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.admin.beans.LossDetectionBean;
import com.bradato.app.NodeStart;
import com.bradato.bus.PsbProperties;
import com.bradato.client.ContentFeeder;
import com.bradato.esb.audit.AuditUtils;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.store.audit.ActiveClientPoller;
import com.bradato.platform.store.audit.DefaultAuditClientSummary;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.service.ServiceFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node's background work on lost documents, on a fault tolerant node with an index: a loss
 * round runs by itself on an idle client, marks what never completed as lost in its summary, and
 * the fault tolerant service feeds the lost documents again from what the node kept.
 */
public class NodeFaultToleranceTest {

  /** A user's component that loses each document named "lose..." the first time it sees it. */
  public static class LoseOnce extends PlatformComponent {
    /**
     * The set is static, so it is shared by every instance and by both tests; it is synchronized
     * so that concurrent calls can add to it.
     */
    private static final Set<String> seen = Collections.synchronizedSet(new HashSet<String>());

    @Override
    protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
      // The cast assumes each message is a DocumentList; removing through the iterator takes the
      // document out of the list that is returned.
      for (Iterator<IngestDocument> it = ((DocumentList) msg).iterator(); it.hasNext();) {
        String id = it.next().getId();
        // add returns false for an id already seen, so "lose1" is removed on its first pass and
        // kept when it is fed again.
        if (id.startsWith("lose") && seen.add(id)) {
          it.remove();
        }
      }
      return msg;
    }
  }

  private static NodeStart node;

  @BeforeClass
  public static void startNode() throws Exception {
    // Both settings are 2000, given before NodeStart.start.
    PsbProperties.setProperty(ActiveClientPoller.MAX_IDLE_PROPERTY, "2000");
    PsbProperties.setProperty(ActiveClientPoller.POLLING_INTERVAL_PROPERTY, "2000");
    // nextInt(40000) gives 0 to 39999, so the base port falls between 20000 and 59999.
    int port = 20000 + new Random().nextInt(40000);
    node = NodeStart.start("demo", "node1", "conf/demo.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'"
        + " xmlns:f='http://www.bradato.com/configuration/features/core'>\n"
        + " <configuration><haft faultTolerant='true'/></configuration>\n"
        + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='" + port + "'/></nodes>\n"
        + "  <nodesets><nodeset name='all'><include name='node1'/></nodeset></nodesets>\n"
        + "  <layout default-service-nodeset='all' default-connector-nodeset='all' default-ingest-nodeset='all' default-query-nodeset='all'/>\n"
        + " </topology>\n"
        + " <features><f:index name='docs'><f:writer search='false'/><f:searchers rows='1'/></f:index></features>\n"
        + " <components><component name='loseOnce' class='" + LoseOnce.class.getName() + "'/></components>\n"
        + " <workflows><workflow name='indexer' type='ingest'><documentTransformer name='loseOnce'/></workflow>"
        + "<workflow name='searcher' type='query'/></workflows>\n"
        + " <schema name='default' defaultSearchField='content'><field name='*' type='STRING'/></schema>\n"
        + "</bradato>\n");
  }

  @AfterClass
  public static void stopNode() {
    // node stays null if the start threw.
    if (node != null) {
      node.close();
    }
    PsbProperties.setProperty(ActiveClientPoller.MAX_IDLE_PROPERTY, null);
    PsbProperties.setProperty(ActiveClientPoller.POLLING_INTERVAL_PROPERTY, null);
  }

  @Test
  public void lossRoundCountsTheLostDocumentsInTheSummary() throws Exception {
    // documents taken in and never completed
    DocumentList docs = new DocumentList(UUID.randomUUID());
    docs.add(new IngestDocument("a"));
    docs.add(new IngestDocument("b"));
    // Records the two documents as taken in; nothing here completes them.
    AuditUtils.create(docs, null, null);
    AuditReaderApi reader = ServiceFactory.getService(AuditReaderApi.class);
    // Polls every 20 ms for up to 10 seconds until the summary shows both adds; on timeout the
    // loop ends and the check below runs anyway.
    for (long end = System.currentTimeMillis() + 10000L; System.currentTimeMillis() < end;) {
      AuditClientSummary written = reader.getSummary(docs.getClientId());
      if (written != null && written.getDocumentAdds() == 2L) {
        break;
      }
      Thread.sleep(20L);
    }
    // a round run at once, before the client is idle long enough for the node's own rounds
    node.getConfiguration().getApplicationContext().getBean(LossDetectionBean.class).checkClientForLoss(docs.getClientId());
    // Both "a" and "b" count as lost.
    assertEquals(2L, reader.getSummary(docs.getClientId()).getLostCount());
  }

  @Test
  public void lostDocumentIsMarkedLostAndFedAgain() throws Exception {
    ContentFeeder feeder = new ContentFeeder();
    feeder.setIngestWorkflowName("indexer");
    // "kept" passes through, while "lose1" is removed by LoseOnce the first time and completes
    // when it is fed again.
    feeder.feed(new IngestDocument("kept"), new IngestDocument("lose1"));
    // fault tolerant: a lost document is not done until it is fed again and completes
    assertTrue(feeder.waitForCompletion(60000L));
    DefaultAuditClientSummary summary = (DefaultAuditClientSummary) ServiceFactory.getService(AuditReaderApi.class)
        .getSummary(feeder.getClientId());
    // Worked counts: lose1 is lost once and refed once, completed is 2 (kept plus the refed
    // lose1), and nothing is dropped.
    assertEquals(1L, summary.getLostCount());
    assertEquals(1L, summary.getRefeedCount());
    assertEquals(2L, summary.getCompletedCount());
    assertEquals(0L, summary.getDropCount());
  }
}
