/*
 * Starts one node from an inline configuration that puts a user document transformer in the ingest
 * workflow and a user query transformer in the query workflow. The tests then drive the node
 * through the services it registers, the way clients do. The node is shared by all tests, so
 * documents and counters from one test are visible to the next. For that reason the
 * component-state test waits for idleness and subtracts a baseline. Ingest outcomes are read from
 * audit records, query outcomes from response feedback and per-component counts from SystemState.
 */
package com.bradato.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.app.NodeStart;
import com.bradato.client.ContentFeeder;
import com.bradato.platform.store.audit.AuditReaderUtils;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.server.component.ingest.DocumentModifyingTransformer;
import com.bradato.sdk.server.component.query.QueryTransformer;
import com.bradato.service.ServiceFactory;
import com.bradato.sysstate.ComponentRuntimeState;
import com.bradato.sysstate.SystemState;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ingest and query jobs of a node: a project with an ingest and a query workflow, published
 * to ZooKeeper, the node started behind the licence check; documents fed and a query run as the
 * clients do, through the services the node registers.
 */
public class MuleWorkflowTest {

    /** A user's document transformer: tags every document, drops those named "skip". */
    public static class Tagger implements DocumentModifyingTransformer {
        @Override
        public boolean processDocument(IngestDocument doc) {
            // The tag is set on every document, including the one that is then dropped.
            doc.setField("tag", "seen");
            // Returning false drops the document; only the id "skip" returns false.
            return !"skip".equals(doc.getId());
        }
    }

    /** A user's query transformer: tells what query it saw. */
    public static class Echo implements QueryTransformer {
        @Override
        public List<QueryFeedback> processQuery(QueryRequest query) {
            // The feedback carries the query's string form, which the test shows as the parsed
            // QUERYSTRING(simple, "hello").
            return Collections.singletonList(new QueryFeedback("echo", "query", String.valueOf(query.getQuery())));
        }
    }

    private static NodeStart node;

    @BeforeClass
    public static void startNode() throws Exception {
        // nextInt(40000) gives 0 to 39999, so the base port falls between 20000 and 59999.
        int port = 20000 + new Random().nextInt(40000);
        // Components are declared by class name and referenced from the workflows by their name
        // attribute.
        node = NodeStart.start("demo", "node1", "conf/demo.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'>\n"
                + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='" + port + "'/></nodes>\n"
                + "  <layout default-service-nodeset='*' default-connector-nodeset='*' default-ingest-nodeset='*' default-query-nodeset='*'/>\n"
                + " </topology>\n"
                + " <components>\n"
                + "  <component name='tagger' class='" + Tagger.class.getName() + "'/>\n"
                + "  <component name='echo' class='" + Echo.class.getName() + "'/>\n"
                + " </components>\n"
                + " <workflows>\n"
                + "  <workflow name='ingest' type='ingest'><documentTransformer name='tagger'/></workflow>\n"
                + "  <workflow name='search' type='query'><queryTransformer name='echo'/></workflow>\n"
                + " </workflows>\n"
                + "</bradato>\n");
    }

    @AfterClass
    public static void stopNode() {
        // node stays null if startNode failed before assigning it.
        if (node != null) {
            node.close();
        }
    }

    @Test
    public void documentsPassTheIngestWorkflow() throws Exception {
        ContentFeeder feeder = new ContentFeeder();
        feeder.feed(new IngestDocument("d1"), new IngestDocument("skip"));
        // Waits up to 60 s for both documents to finish.
        assertTrue(feeder.waitForCompletion(60000L));

        final Map<String, String> last = new TreeMap<String, String>();
        // Records only the latest result per document id, because later records overwrite earlier
        // ones. The TreeMap sorts the ids so the expected string is fixed.
        AuditReaderUtils.getAll(new AuditReaderUtils.AuditCollector() {
            @Override
            public boolean collect(int index, AuditDetail detail) {
                last.put(detail.getId(), detail.getResultCode() + " " + detail.getComponent());
                return true;
            }
        }, ServiceFactory.getService(AuditReaderApi.class), feeder.getClientId());
        // the last record of each document: the tagger dropped one, the sink completed the other
        assertEquals("{d1=COMPLETED sink.sink, skip=DROP ingest.tagger}", last.toString());
    }

    @Test
    public void queryComesBackWithItsResponse() throws Exception {
        QueryRequest request = new QueryRequest("hello");
        request.setWorkflowQueue(new WorkflowQueue("search"));
        QueryResponse response = ServiceFactory.getService(SearchClient.class).search(request);
        assertEquals("[echo query: QUERYSTRING(simple, \"hello\")]", response.getFeedback().toString());
    }

    @Test
    public void componentStatesCountEachDocumentOnceAndIdleComponentsAreNotBusy() throws Exception {
        // Waiting for idleness first lets work from earlier tests settle before the baseline is
        // taken.
        assertTrue("busy: " + counts(true), idle());
        Map<String, Long> before = counts(false);
        ContentFeeder feeder = new ContentFeeder();
        feeder.feed(new IngestDocument("c1"), new IngestDocument("c2"), new IngestDocument("c3"));
        assertTrue(feeder.waitForCompletion(60000L));
        QueryRequest request = new QueryRequest("busy");
        request.setWorkflowQueue(new WorkflowQueue("search"));
        ServiceFactory.getService(SearchClient.class).search(request);
        // a component whose messages are done is not busy
        assertTrue("busy: " + counts(true), idle());
        // The TreeMap sorts component names so the expected string is fixed.
        Map<String, Long> docs = new TreeMap<String, Long>(counts(false));
        for (Map.Entry<String, Long> e : docs.entrySet()) {
            // Each count becomes the growth since the baseline; a component missing from the
            // baseline counts from 0. Three documents each count once, and the query does not
            // raise any document count.
            e.setValue(e.getValue() - (before.containsKey(e.getKey()) ? before.get(e.getKey()) : 0L));
        }
        // the tagger (a document transformer) sends on what it tagged
        assertEquals("{admin.documentReceiver=3, admin.queryReceiver=0, ingest.tagger=3, search.echo=0, sink.contentStoreCleaner=3, sink.sink=3}", docs.toString());
    }

    /** @return true once no component's processing time grows, false if one still does after 10 s */
    private static boolean idle() throws InterruptedException {
        // Samples processing times every 300 ms. Two equal successive snapshots mean nothing is
        // still working, and after 10 s it gives up with false.
        Map<String, Long> times = counts(true);
        for (long end = System.currentTimeMillis() + 10000L; System.currentTimeMillis() < end;) {
            Thread.sleep(300L);
            Map<String, Long> now = counts(true);
            if (now.equals(times)) {
                return true;
            }
            times = now;
        }
        return false;
    }

    private static Map<String, Long> counts(boolean processingTime) {
        Map<String, Long> res = new HashMap<String, Long>();
        for (ComponentRuntimeState s : SystemState.instance().getComponentStates()) {
            // The flag chooses the counter: total processing time for idle checks, or documents
            // processed for counts.
            res.put(s.getComponentName(), processingTime ? s.getProcessingTime() : s.getDocumentsProcessed());
        }
        return res;
    }
}
