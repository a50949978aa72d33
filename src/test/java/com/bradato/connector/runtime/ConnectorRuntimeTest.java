/*
 * Drives connector runs in this JVM: a preview through the connector API bean, and a full run
 * through Executor and ScannerRunner whose documents go to a recording ingestion service.
 * CountingScanner feeds documents doc0, doc1 and so on until its count is reached or the publisher
 * is stopped. The definition helper names it by class and gives the count as a scanner property.
 * For the full run, register enters the two recording classes as local implementations of the
 * ingest and connector history APIs, and the test unregisters them afterwards. The recorders keep
 * what they receive in static synchronized lists, which are cleared before the run.
 */
package com.bradato.connector.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.beans.ConnectorApiBean;
import com.bradato.connector.DirectMessagePublisher;
import com.bradato.connector.MessagePublisher;
import com.bradato.connector.Scanner;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorHistoryApi;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.property.BooleanProperty;
import com.bradato.sdk.property.IntegerProperty;
import com.bradato.sdk.property.StringProperty;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.IngestApi;
import com.bradato.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.curator.x.discovery.ServiceInstance;
import org.junit.Test;

/**
 * Connector runs: a scanner publishing into its publisher, as the connector API starts them.
 */
public class ConnectorRuntimeTest {

    /** Publishes "count" documents, or fewer when the publisher is stopped. */
    public static class CountingScanner implements Scanner {
        /**
         * Zero or a negative count feeds nothing.
         */
        private int count;

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public void start(MessagePublisher publisher) throws BradatoException {
            // The stop check comes before each feed, so a stopped publisher receives no further
            // document.
            for (int i = 0; i < count && !publisher.isStopped(); i++) {
                publisher.feed(new IngestDocument("doc" + i));
            }
        }

        @Override
        public boolean isIncremental() {
            // Every run is a full scan, never an incremental one.
            return false;
        }

        @Override
        public void reset() {
            // keeps no state
        }
    }

    /** The ingestion service of this process: it keeps what it is sent. */
    public static class RecordingIngestApi implements IngestApi {
        /**
         * Static, so every instance of this class adds to the one list the test reads.
         */
        static final List<PlatformMessage> SENT = Collections.synchronizedList(new ArrayList<PlatformMessage>());

        @Override
        public void sendMessage(PlatformMessage message) {
            SENT.add(message);
        }
    }

    /** The connector history of this process: it keeps the completions. */
    public static class RecordingHistoryApi implements ConnectorHistoryApi {
        /**
         * Each entry is name=count, for example crawl=3 after a run that sent three documents.
         */
        static final List<String> COMPLETED = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public ConnectorExecutionRecord getCurrentExecutionRecord(String connectorName) {
            // Reports no current or past record for any connector.
            return null;
        }

        @Override
        public ConnectorExecutionRecord getLatestHistory(String connectorName) {
            return null;
        }

        @Override
        public void updateSentCount(String connectorName, long documentsSent) {
        }

        @Override
        public void connectorPaused(String connectorName) {
        }

        @Override
        public void connectorResumed(String connectorName) {
        }

        @Override
        public void connectorCompleted(String connectorName, long documentsSent) {
            COMPLETED.add(connectorName + "=" + documentsSent);
        }

        @Override
        public void clearHistory(String connectorName) {
        }
    }

    /**
     * The count property sets how many documents CountingScanner publishes; with 5 that is doc0 to
     * doc4.
     */
    private static ConnectorDefinition definition(String name, int count) {
        ConnectorDefinition cd = new ConnectorDefinition();
        cd.setName(name);
        cd.setScannerClass(CountingScanner.class.getName());
        BaseTypesMap<String, AbstractProperty<?>> props = new BaseTypesMap<String, AbstractProperty<?>>();
        props.put("count", new IntegerProperty("count", count));
        cd.setScannerProperties(props);
        return cd;
    }

    /**
     * Registers under the API's full name with the local class set on its info; the returned
     * instance is what unregistering needs.
     */
    private static ServiceInstance<AieServiceInfo> register(Class<?> api, Class<?> local) throws BradatoException {
        AieServiceInfo info = ServiceFactory.prepareServiceInfo(api.getSimpleName(), null, null);
        info.setLocalClass(local);
        ServiceInstance<AieServiceInfo> si = ServiceFactory.prepareServiceInstanceBuilder(api.getName(), info, 1).build();
        ServiceFactory.registerService(si, false);
        return si;
    }

    @Test
    public void previewRunsScannerWithRunPropertiesAndFeederSettings() throws BradatoException {
        // The definition asks for 5 documents and the run properties for 2; the run value wins, so
        // the preview returns 2.
        ConnectorDefinition cd = definition("preview", 5);
        BaseTypesMap<String, AbstractProperty<?>> feeder = new BaseTypesMap<String, AbstractProperty<?>>();
        // The feeder prefix is put in front of each id, so doc0 becomes p-doc0.
        feeder.put("prefix", new StringProperty("prefix", "p-"));
        cd.setFeederProperties(feeder);
        BaseTypesMap<String, Object> runtime = new BaseTypesMap<String, Object>();
        runtime.put("count", 2);

        ConnectorApiBean bean = new ConnectorApiBean();
        try {
            // Asks for up to 10 documents; the scanner stops at 2 first.
            List<IngestDocument> docs = bean.getDocuments(cd, 10, runtime);
            assertEquals(2, docs.size());
            assertEquals("p-doc0", docs.get(0).getId());
            // the preview stops at its maximum
            assertEquals(3, bean.debugDefinition(definition("preview", 5), 3).size());
        } finally {
            // Destroyed in finally, even when an assertion fails.
            bean.destroy();
        }
    }

    @Test
    public void runPublishesThroughDefaultPublisherAndRecordsCompletion() throws Exception {
        ServiceInstance<AieServiceInfo> ingest = register(IngestApi.class, RecordingIngestApi.class);
        ServiceInstance<AieServiceInfo> history = register(ConnectorHistoryApi.class, RecordingHistoryApi.class);
        RecordingIngestApi.SENT.clear();
        RecordingHistoryApi.COMPLETED.clear();
        try {
            Executor executor = new Executor();
            // The test then finds the published messages in RecordingIngestApi.SENT.
            executor.defaultPublisher = DirectMessagePublisher.class.getName();
            ConnectorDefinition cd = definition("crawl", 3);
            BaseTypesMap<String, AbstractProperty<?>> feeder = new BaseTypesMap<String, AbstractProperty<?>>();
            // Both feeder switches are set to false, so the run is judged only by what it sent and
            // recorded.
            feeder.put("waitForCompletion", new BooleanProperty("waitForCompletion", false));
            feeder.put("commitAfterCrawl", new BooleanProperty("commitAfterCrawl", false));
            cd.setFeederProperties(feeder);

            final List<String> steps = new ArrayList<String>();
            // This instantiate marks the connector as running, which is why the second instantiate
            // below fails with ALREADY_CRAWLING.
            ScannerRunner runner = executor.instantiate(false, false, cd, null, null);
            // The listener records the order of the three scan events together with their run and
            // count values.
            runner.addScannerListener(new ScannerListener() {
                @Override
                public void scanStarting(ConnectorDefinition def, boolean incremental, boolean wasReset) {
                    steps.add("starting");
                }

                @Override
                public void scanCompleting(ConnectorDefinition def, boolean incremental, boolean wasReset, long run, MessagePublisher publisher) {
                    steps.add("completing " + run);
                }

                @Override
                public void scanComplete(ConnectorDefinition def, UUID clientId, boolean incremental, boolean wasReset, long docsSent, long run) {
                    steps.add("complete " + docsSent + " " + run);
                }
            });
            try {
                executor.instantiate(false, false, cd, null, null);
                fail("a second run of a running connector was made");
            } catch (BradatoException e) {
                assertEquals(ConnectorError.ALREADY_CRAWLING, e.getErrorCode());
            }

            // call runs the scan on this thread and returns the number of documents sent, 3.
            assertEquals(Long.valueOf(3), runner.call());

            List<IngestDocument> fed = new ArrayList<IngestDocument>();
            for (PlatformMessage m : RecordingIngestApi.SENT) {
                // Documents are gathered from all messages, whatever the batching, before they are
                // counted.
                for (IngestDocument d : (DocumentList) m) {
                    fed.add(d);
                }
            }
            assertEquals(3, fed.size());
            // Every document carries the run value in scanner.base.runtime; the listener steps
            // must report the same positive value.
            long run = ((Number) fed.get(0).getFirstValue("scanner.base.runtime").getValue()).longValue();
            assertTrue(run > 0);
            // Messages carry the runner's client id.
            assertEquals(runner.getClientId(), RecordingIngestApi.SENT.get(0).getClientId());
            // The listener hears starting, then completing, then complete, with the same run value
            // and 3 documents sent.
            assertEquals(java.util.Arrays.asList("starting", "completing " + run, "complete 3 " + run), steps);
            // The history service gets exactly one completion, carrying the sent count.
            assertEquals(Collections.singletonList("crawl=3"), RecordingHistoryApi.COMPLETED);

            // the finished run no longer blocks the next one
            executor.instantiate(false, false, cd, null, null);
        } finally {
            // Unregistered in finally, so the recording services are removed even when an
            // assertion fails.
            ServiceFactory.unregisterService(ingest);
            ServiceFactory.unregisterService(history);
        }
    }
}
