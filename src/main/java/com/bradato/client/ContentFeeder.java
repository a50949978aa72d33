package com.bradato.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ContentStoreClient;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.MessageId;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.search.query.Query;
import com.bradato.service.IngestApi;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.stream.NonRestartableInputStreamBuilder;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Feeds content to the platform: documents, deletes, bulk updates, commits and optimizes go to
 * the ingestion service (found through {@link ServiceFactory} as {@link IngestApi}) with the
 * feeder's client id, numbered, and routed through the ingest workflow. Binary content goes to
 * the content store. {@link #waitForCompletion(long)} waits, through the audit, until everything
 * sent has been processed.
 */
public class ContentFeeder implements Closeable {

    public static final String DEFAULT_INGEST_WORKFLOW = "ingest";

    protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

    /**
     * Each feeder gets its own random id, so the audit summary read in waitForCompletion counts
     * only this feeder's messages.
     */
    private final UUID clientId = UUID.randomUUID();
    /**
     * Message ids start at 1 for each feeder, because they come from incrementAndGet.
     */
    private final AtomicInteger messageIds = new AtomicInteger(0);
    private final AtomicLong documentsFed = new AtomicLong(0);
    private final AtomicLong documentsSent = new AtomicLong(0);
    private final AtomicLong messagesSent = new AtomicLong(0);
    private final AtomicLong indexMessagesSent = new AtomicLong(0);

    private String ingestWorkflowName = DEFAULT_INGEST_WORKFLOW;
    private int documentBatchSize = 100;
    /**
     * In milliseconds. waitForCompletion sleeps at least 1 ms even if this is zero or negative.
     */
    private long messageResultPollingInterval = 1000L;

    private IngestApi ingestApi = null;

    /** @return the id under which this feeder's messages are sent and audited */
    public UUID getClientId() {
        return clientId;
    }

    public String getIngestWorkflowName() {
        return ingestWorkflowName;
    }

    /** Sets the workflow the messages go through; null for the default "ingest". */
    public void setIngestWorkflowName(String ingestWorkflowName) {
        this.ingestWorkflowName = ingestWorkflowName == null ? DEFAULT_INGEST_WORKFLOW : ingestWorkflowName;
    }

    public int getDocumentBatchSize() {
        return documentBatchSize;
    }

    /** Sets how many documents are sent in one message. */
    public void setDocumentBatchSize(int documentBatchSize) {
        // A size of zero would make the batching loops step by 0 and never end.
        if (documentBatchSize < 1) {
            throw new IllegalArgumentException("documentBatchSize must be positive: " + documentBatchSize);
        }
        this.documentBatchSize = documentBatchSize;
    }

    public long getMessageResultPollingInterval() {
        return messageResultPollingInterval;
    }

    /** Sets, in milliseconds, how often {@link #waitForCompletion(long)} checks the audit. */
    public void setMessageResultPollingInterval(long messageResultPollingInterval) {
        this.messageResultPollingInterval = messageResultPollingInterval;
    }

    /** @return the number of documents given to {@link #feed(IngestDocument...)} */
    public long getDocumentsFed() {
        return documentsFed.get();
    }

    /** @return the number of documents sent to the ingestion service */
    public long getDocumentsSent() {
        return documentsSent.get();
    }

    /** Sends documents, in messages of at most {@link #getDocumentBatchSize()} documents. */
    public void feed(IngestDocument... docs) throws BradatoException {
        // Documents are counted before sending, so a batch whose send fails counts as fed but not
        // as sent.
        documentsFed.addAndGet(docs.length);
        // For example, 250 documents with a batch size of 100 go as messages of 100, 100 and 50.
        // An empty array sends nothing.
        for (int start = 0; start < docs.length; start += documentBatchSize) {
            DocumentList list = new DocumentList(clientId, ingestWorkflowName);
            int end = Math.min(docs.length, start + documentBatchSize);
            for (int i = start; i < end; i++) {
                list.add(docs[i]);
            }
            sendMessage(list);
            documentsSent.addAndGet(end - start);
        }
    }

    /** Deletes documents by id. */
    public void delete(String... docIds) throws BradatoException {
        for (int start = 0; start < docIds.length; start += documentBatchSize) {
            DocumentList list = new DocumentList(clientId, ingestWorkflowName);
            int end = Math.min(docIds.length, start + documentBatchSize);
            for (int i = start; i < end; i++) {
                // Deletes add to neither documentsSent nor indexMessagesSent, only to
                // messagesSent.
                list.add(new IngestDocument(docIds[i], DocumentMode.DELETE));
            }
            sendMessage(list);
        }
    }

    /** Deletes the documents that a query matches; the query goes through the query workflow. */
    public void deleteByQuery(String queryWorkflow, Query query) throws BradatoException {
        BulkUpdate delete = new BulkUpdate(DocumentMode.DELETE);
        delete.setQuery(query);
        delete.setQueryWorkflowQueue(new WorkflowQueue(queryWorkflow));
        sendIndexMessage(delete);
    }

    public void bulkUpdate(BulkUpdate message) throws BradatoException {
        sendIndexMessage(message);
    }

    public void commit() throws BradatoException {
        sendIndexMessage(new Commit());
    }

    public void optimize() throws BradatoException {
        sendIndexMessage(new Optimize());
    }

    /** Sends an index message; one without workflows goes through the ingest workflow. */
    public void sendIndexMessage(IndexMessage msg) throws BradatoException {
        sendMessage(msg);
        // Counted only after the send returned without an exception.
        indexMessagesSent.incrementAndGet();
    }

    /** Stores content in the content store, for documents to point to. */
    public ContentPointer put(String id, InputStreamBuilder in) throws BradatoException {
        ContentStoreClient store = ServiceFactory.getService(ContentStoreClient.class);
        try {
            return store.store(id, in);
        } catch (IOException e) {
            throw new BradatoException(PlatformError.FAILED_WRITE, e, "Failed to store content %s", id);
        }
    }

    public ContentPointer put(String id, final byte[] bytes) throws BradatoException {
        return put(id, new InputStreamBuilder() {
            @Override
            public InputStream createInputStream() {
                // A new stream is made on each call, so the store can read the content more than
                // once.
                return new ByteArrayInputStream(bytes);
            }
        });
    }

    public ContentPointer put(String id, final File f) throws BradatoException {
        return put(id, new InputStreamBuilder() {
            @Override
            public InputStream createInputStream() throws IOException {
                // Each call opens the file anew. Whoever calls createInputStream closes the
                // stream.
                return new FileInputStream(f);
            }
        });
    }

    /** Stores content read once from the stream; the stream is not closed. */
    public ContentPointer put(String id, InputStream input) throws BradatoException {
        // The builder wraps a single stream, so the content can be read only once.
        return put(id, new NonRestartableInputStreamBuilder(input));
    }

    /** Waits, without time limit, until everything sent has been processed. */
    public boolean waitForCompletion() throws BradatoException {
        return waitForCompletion(-1L);
    }

    /**
     * Waits until the audit has recorded this feeder's documents and messages and shows every one
     * completed, dropped (or, without fault tolerance, lost).
     *
     * @param timeout milliseconds to wait, negative for no limit
     * @return true if everything completed, false if the time ran out
     */
    public boolean waitForCompletion(long timeout) throws BradatoException {
        // Returns true at once, without asking the audit, when nothing has been sent yet.
        if (messagesSent.get() == 0) {
            return true;
        }
        // A negative timeout puts the deadline at Long.MAX_VALUE, which is never reached.
        long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        AuditReaderApi audit = ServiceFactory.getService(AuditReaderApi.class);
        while (true) {
            AuditClientSummary summary = audit.getSummary(clientId);
            // The audit must have recorded at least as much as was sent. Otherwise a summary that
            // lags behind the sends would show zero outstanding and end the wait too early.
            if (summary != null && seen(summary) > 0 && seen(summary) >= documentsSent.get() + indexMessagesSent.get()
                    && outstanding(summary) <= 0) {
                return true;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                // Sleeps at least 1 ms and never past the deadline. With an interval of 1000 and
                // 300 ms left, it sleeps 300.
                Thread.sleep(Math.min(Math.max(1L, messageResultPollingInterval), left));
            } catch (InterruptedException e) {
                // Restores the interrupt flag before throwing, so callers further up still see the
                // interrupt.
                Thread.currentThread().interrupt();
                throw new BradatoException(PlatformError.INTERRUPTED_ERROR, e, "Interrupted while waiting for completion");
            }
        }
    }

    /**
     * @return the documents and messages of the summary not yet completed or dropped; without
     *         fault tolerance lost ones count as done, since they are not retried
     */
    static long outstanding(AuditClientSummary summary) {
        boolean faultTolerant = Platform.instance.isFaultTolerant();
        long done = summary.getCompletedCount() + summary.getDropCount() + (faultTolerant ? 0 : summary.getLostCount());
        // For example, 10 adds, 2 child adds and 0 found, against 9 completed and 1 dropped, leave
        // 2 outstanding.
        long docs = summary.getDocumentAdds() + summary.getChildDocumentAdds() + summary.getFoundCount() - done;
        long msgs = 0;
        Map<String, Long> sent = summary.getSentMessageCounts();
        if (sent != null) {
            for (String type : sent.keySet()) {
                // Per type this is sent + found - completed - dropped (- lost). Types that appear
                // only in the other maps are not counted.
                msgs += count(sent, type) + count(summary.getFoundMessageCounts(), type)
                        - count(summary.getCompletedMessageCounts(), type) - count(summary.getDroppedMessageCounts(), type)
                        - (faultTolerant ? 0 : count(summary.getLostMessageCounts(), type));
            }
        }
        // Each part is clamped at zero, so an over-count in one cannot hide work outstanding in
        // the other: docs -3 and msgs 2 give 2, not -1.
        return Math.max(docs, 0) + Math.max(msgs, 0);
    }

    /** @return how many documents and messages the audit has recorded */
    static long seen(AuditClientSummary summary) {
        long seen = summary.getDocumentAdds() + summary.getChildDocumentAdds();
        Map<String, Long> sent = summary.getSentMessageCounts();
        if (sent != null) {
            for (Long v : sent.values()) {
                // A null count in the map counts as zero.
                seen += v == null ? 0L : v.longValue();
            }
        }
        return seen;
    }

    private static long count(Map<String, Long> counts, String type) {
        Long v = counts == null ? null : counts.get(type);
        return v == null ? 0L : v.longValue();
    }

    private void sendMessage(PlatformMessage msg) throws BradatoException {
        // A message with no workflow, or an empty one, goes through the ingest workflow. A
        // workflow set by the caller is kept.
        if (msg.getWorkflowQueue() == null || msg.getWorkflowQueue().size() == 0) {
            msg.setWorkflowQueue(new WorkflowQueue(ingestWorkflowName));
        }
        msg.setClientId(clientId);
        // The id is taken before sending, so a failed send still uses up its number.
        msg.setMessageId(new MessageId(messageIds.incrementAndGet()));
        sendMessageInternal(msg);
        // Counted only after the send returned, which is what waitForCompletion tests first.
        messagesSent.incrementAndGet();
    }

    /**
     * Hands a numbered message to the ingestion service; subclasses may change or record the
     * message first.
     */
    protected void sendMessageInternal(PlatformMessage msg) throws BradatoException {
        IngestApi api;
        // The service is looked up once, under the lock. The send itself runs outside the lock, so
        // concurrent sends do not wait on each other here.
        synchronized (this) {
            if (ingestApi == null) {
                ingestApi = ServiceFactory.getService(IngestApi.class);
            }
            api = ingestApi;
        }
        api.sendMessage(msg);
    }

    /** Lets go of the ingestion service; nothing is buffered, so nothing is left to send. */
    @Override
    public synchronized void close() throws IOException {
        // The next send looks the service up again.
        ingestApi = null;
    }
}
