/*
 * Starts one node for the whole class and checks its stores as callers reach them through
 * ServiceFactory. A connector is added and run until its history appears, audit records are
 * written and read back, an inactive client's audit is purged by the node, and system events are
 * fetched page by page. The static node, the base port in PsbProperties and the audit purge system
 * properties are shared by all tests, and all of them are set before the node starts. Each audit
 * test uses its own random client id, and its counts rely on that.
 */
package com.bradato.platform.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.beans.InactiveAuditCleanupBean;
import com.bradato.admin.beans.connector.MultinodeConnectorApiBean;
import com.bradato.app.NodeStart;
import com.bradato.bus.PsbProperties;
import com.bradato.connector.runtime.ConnectorRuntimeTest;
import com.bradato.esb.audit.AuditUtils;
import com.bradato.platform.perfmon.ForwardEventsToPerfmon;
import com.bradato.platform.store.audit.AuditReaderUtils;
import com.bradato.sdk.client.ConnectorApi;
import com.bradato.sdk.client.ConnectorHistoryApi;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.sdk.esb.ConnectorExecutionStatus;
import com.bradato.sdk.esb.ProcessingResultCode;
import com.bradato.sdk.event.EventQuery;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.property.IntegerProperty;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node's stores, on a node started behind the licence check, used through ServiceFactory as
 * their callers use them.
 */
public class NodeStoresTest {

  private static NodeStart node;

  @BeforeClass
  public static void startNode() throws Exception {
    // Picks a base port from 20000 to 59999, since nextInt(40000) yields 0 to 39999; a random base
    // makes a clash with another run on the same host less likely.
    int port = 20000 + new Random().nextInt(40000);
    // The same port goes into the property here and into the node's baseport attribute below, so
    // both agree.
    PsbProperties.setProperty(Platform.PROP_BASEPORT, String.valueOf(port));
    // the audit of a client inactive for 5 seconds is purged, checked every second
    System.setProperty(InactiveAuditCleanupBean.AUDIT_PURGE_RETENTION_TIME_PROP, "5");
    System.setProperty(InactiveAuditCleanupBean.AUDIT_PURGE_INTERVAL_PROP, "1");
    // One node on the loopback address and a nodeset 'all' holding it, which every default layout
    // role uses, plus one pass-through component and an 'ingest' workflow built from it; the
    // connector test's add to "all" depends on this nodeset.
    node = NodeStart.start("demo", "node1", "conf/demo.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'>\n"
        + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='" + port + "'/></nodes>\n"
        + "  <nodesets><nodeset name='all'><include name='node1'/></nodeset></nodesets>\n"
        + "  <layout default-service-nodeset='all' default-connector-nodeset='all' default-ingest-nodeset='all' default-query-nodeset='all'/>\n"
        + " </topology>\n"
        + " <components><component name='pass' class='com.bradato.platform.transformer.PassThru'/></components>\n"
        + " <workflows><workflow name='ingest' type='ingest'><documentTransformer name='pass'/></workflow></workflows>\n"
        + "</bradato>\n");
  }

  @AfterClass
  public static void stopNode() {
    // The node stays null when startNode threw before assigning it.
    if (node != null) {
      node.close();
    }
    // Clears the base port so later test classes in the same JVM do not inherit it.
    PsbProperties.setProperty(Platform.PROP_BASEPORT, null);
  }

  @Test
  public void connectorIsAddedListedAndItsRunKeptInHistory() throws Exception {
    // The counting scanner with count 3 is what makes the run below send exactly 3 documents.
    ConnectorDefinition cd = new ConnectorDefinition();
    cd.setName("crawl");
    cd.setScannerClass(ConnectorRuntimeTest.CountingScanner.class.getName());
    BaseTypesMap<String, AbstractProperty<?>> props = new BaseTypesMap<String, AbstractProperty<?>>();
    props.put("count", new IntegerProperty("count", 3));
    cd.setScannerProperties(props);
    // The connector is added through the node's own bean to nodeset "all", the one declared in the
    // configuration above.
    MultinodeConnectorApiBean bean = node.getConfiguration().getApplicationContext().getBean(MultinodeConnectorApiBean.class);
    bean.add(cd, "all");

    ConnectorApi api = ServiceFactory.getService(ConnectorApi.class);
    // Only one connector is listed because no other test adds one; before start it is not running.
    assertEquals("[crawl]", api.getNames().toString());
    assertEquals(ConnectorExecutionStatus.NOT_RUNNING, api.getExecutionInfo("crawl").getStatus());

    api.start("crawl");
    ConnectorHistoryApi history = ServiceFactory.getService(ConnectorHistoryApi.class);
    // Polls every 100 ms for up to 60 s until a history record exists, which marks the end of the
    // run; on timeout the loop just ends and the asserts below fail.
    for (long end = System.currentTimeMillis() + 60000L; history.getLatestHistory("crawl") == null && System.currentTimeMillis() < end;) {
      Thread.sleep(100L);
    }
    ConnectorExecutionRecord run = api.getExecutionInfo("crawl");
    assertEquals(ConnectorExecutionStatus.NOT_RUNNING, run.getStatus());
    assertTrue(run.getFinishTime() > 0);
    // 3 matches the count property given to the scanner.
    assertEquals(3L, history.getLatestHistory("crawl").getDocumentsSent());
  }

  @Test
  public void auditRecordsAreWrittenAndReadBack() throws Exception {
    // written at once, as before the node's background writer starts
    AuditUtils.stopAuditBatching();
    // A random client id keeps these records apart from those of the purge test on the same node.
    UUID clientId = UUID.randomUUID();
    DocumentList docs = new DocumentList();
    docs.setClientId(clientId);
    docs.add(new IngestDocument("a"));
    docs.add(new IngestDocument("b"));
    long start = System.currentTimeMillis();
    // One record per document is created here, two in all, and dropping "a" adds a third.
    List<AuditDetail> created = AuditUtils.create(docs, null, null);
    AuditUtils.drop(created.get(0), null);
    // The create and drop calls together must take under 10 s, so neither may wait long before
    // writing.
    assertTrue(System.currentTimeMillis() - start < 10000L);

    AuditReaderApi reader = ServiceFactory.getService(AuditReaderApi.class);
    final List<AuditDetail> read = new ArrayList<AuditDetail>();
    // Reads from sequence 0 in pages of 2; the collector returns the result of ArrayList.add,
    // which is true, so reading does not stop early and every record is collected.
    AuditReaderUtils.getAll(new AuditReaderUtils.AuditCollector() {
      @Override
      public boolean collect(int index, AuditDetail detail) {
        return read.add(detail);
      }
    }, reader, clientId, 0L, 2);
    assertEquals(3, read.size());
    // Records come back in sequence order, so the last one is the drop of "a".
    assertEquals(ProcessingResultCode.DROP, read.get(2).getResultCode());
    assertEquals("a", read.get(2).getId());
    assertTrue(read.get(0).getSequenceId() < read.get(1).getSequenceId());

    AuditClientSummary summary = reader.getSummary(clientId);
    // 2 adds from the create call and 1 drop so far.
    assertEquals(2L, summary.getDocumentAdds());
    assertEquals(1L, summary.getDropCount());
    // With "b" created but not yet dropped, the client is listed as active; after dropping it too,
    // the client is listed as inactive.
    assertTrue(reader.getActiveClients().contains(clientId));
    AuditUtils.drop(created.get(1), null);
    assertTrue(reader.getInactiveClients().contains(clientId));
  }

  @Test
  public void auditOfAnInactiveClientIsPurgedByTheNode() throws Exception {
    // A fresh client with one document that is created and dropped at once, leaving none
    // outstanding.
    DocumentList docs = new DocumentList(UUID.randomUUID());
    docs.add(new IngestDocument("a"));
    AuditUtils.drop(AuditUtils.create(docs, null, null).get(0), null);
    AuditReaderApi reader = ServiceFactory.getService(AuditReaderApi.class);
    // Waits up to 10 s, polling every 100 ms, for the client to be listed as inactive.
    for (long end = System.currentTimeMillis() + 10000L; !reader.getInactiveClients().contains(docs.getClientId()) && System.currentTimeMillis() < end;) {
      Thread.sleep(100L);
    }
    assertTrue(reader.getInactiveClients().contains(docs.getClientId()));
    // the node's first purge runs a minute after it became the master of the global tasks
    for (long end = System.currentTimeMillis() + 120000L; reader.getSummary(docs.getClientId()) != null && System.currentTimeMillis() < end;) {
      Thread.sleep(500L);
    }
    assertEquals(null, reader.getSummary(docs.getClientId()));
  }

  @Test
  public void systemEventsAreAddedAndListedPageByPage() throws Exception {
    // Three events are published, one in another subsystem that the query must leave out.
    new ForwardEventsToPerfmon().publishSystemEvent(new SystemEvent(SystemEvent.Severity.SYS_INFO, "Test", "first"));
    new ForwardEventsToPerfmon().publishSystemEvent(new SystemEvent(SystemEvent.Severity.SYS_WARN, "Other", "skipped"));
    new ForwardEventsToPerfmon().publishSystemEvent(new SystemEvent(SystemEvent.Severity.SYS_INFO, "Test", "second"));
    EventQuery q = new EventQuery();
    q.setSubsystem("Test");
    // A fetch size of 1 gives one event per call, so the two matching events take at least three
    // calls.
    q.setMaxFetchSize(1);
    List<String> seen = new ArrayList<String>();
    // Each call returns the query with its paging state; it is reassigned so the next call resumes
    // where the last stopped.
    while (!q.isDone()) {
      q = ServiceFactory.getService(EventStoreApi.class).getEvents(q);
      for (SystemEvent e : q.getEventList()) {
        seen.add(e.getDescription());
      }
    }
    assertEquals("[first, second]", seen.toString());
    // The call that reports the query done brings no events, so the last page is empty.
    assertFalse(q.getEventList().size() > 0);
  }
}
