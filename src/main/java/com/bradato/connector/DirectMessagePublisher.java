/*
 * Sends crawled documents, deletes, bulk updates and content uploads to AIE on top of the
 * inherited feeder. It adds pause/stop control, a document cap, document ID and field rewriting,
 * and periodic rate logging. feed, delete, bulkUpdate and every put overload first call
 * checkState, which throws once the crawl is stopped or the cap is reached and blocks while
 * paused. Documents flow through incrementDocumentCount, preprocessDocuments, trimming to maxDocs,
 * and super.feed; outgoing DocumentLists can be copied to the Document Store first. close finishes
 * the crawl by waiting for completion and then optionally committing and optimizing, unless
 * nothing was sent or the publisher was stopped.
 */
package com.bradato.connector;

import com.bradato.app.Bradato;
import com.bradato.client.ContentFeeder;
import com.bradato.connector.runtime.CommonMessagePublisherArgs;
import com.bradato.connector.runtime.PauseableMessagePublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.client.DocumentStoreApi;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.service.ServiceFactory;
import com.bradato.util.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  The DirectMessagePublisher is a Connector message publisher that sends document updates directly to AIE.  This class is very similar to
 *  a {@link ContentFeeder}; in addition it logs at regular intervals and supports the pause feature.
 */
@ConfigurationOptionInfo(displayName = "Direct Message Publisher",
        description = "Sends documents and messages directly to AIE",
        groups = {
                @ConfigurationOptionInfo.Group(path="Scanner",
                        propertyNames={"prefix", DirectMessagePublisher.PROP_INGEST_WORKFLOW_NAME}),
                @ConfigurationOptionInfo.Group(path="Field Mappings",
                        propertyNames={"renamedFields", "staticFields"}),
                @ConfigurationOptionInfo.Group(path="Advanced",
                        propertyNames={"documentBatchSize", "commitInterval", "logInterval",
                                "waitForCompletion", "waitForCompletionTimeout", "waitFlushInterval", "messageResultPollingInterval",
                                "optimizeInterval", "optimizeAfterCrawl", "commitAfterCrawl", "orderedCommits",
                                "createUniqueContentPointerIds", "maxDocs", "sendSynchronously", "sizeToDomain"}),
                @ConfigurationOptionInfo.Group(path={"Advanced", "Endpoints"},
                        propertyNames={"contentStoreUri", "ingestUri", "messageResultUri"}),
                @ConfigurationOptionInfo.Group(path={"Advanced", "Document Store"},
                        propertyNames={"storeDocumentsBeforeFeeding", "documentStoreCollectionName",
                        "documentStorePersistContentPointers", "documentStoreFilterFields"}),
                @ConfigurationOptionInfo.Group(path="Hidden",
                        propertyNames={"messageResultListener", "orderedCommitsFlushInterval", "flushInterval",
                                "documentReceiverUri", "ingestWorkflow"})
        })
public class DirectMessagePublisher extends ContentFeeder implements PauseableMessagePublisher, CommonMessagePublisherArgs, Closeable {

    // Property name for the ingest workflow, referenced from the "Scanner" group of the
    // configuration annotation.
    public static final String PROP_INGEST_WORKFLOW_NAME = "ingestWorkflowName";

    /**
     * Whether to wait for the sent messages to be processed before allowing this crawl to complete.  Defaults to true.
     */
    private boolean waitForCompletion = true;

    // Set by stop(), including when a send fails during system shutdown; checkState then rejects
    // further work and isSendFinalMessages suppresses the closing commit/optimize.
    private volatile boolean stopped = false;

    // While true, checkState keeps the calling thread in a 100 ms sleep loop.
    private volatile boolean paused = false;

    // Number of queued documents between rate log lines; zero or negative turns rate logging off
    // entirely.
    private volatile int logInterval = 1000;

    // System.nanoTime() of the previous rate report, the start of the interval used to compute
    // docs/sec.
    private volatile long lastIntervalReport = System.nanoTime();

    // Queued document count at the previous rate report, subtracted to get the documents fed since
    // then.
    private volatile long lastReportCount = 0;

    // Documents actually handed to super.feed by feed(), counting the trimmed batch length;
    // directFeed never adds to it, so it alone is compared against maxDocs.
    private final AtomicLong documentsQueued = new AtomicLong(0);

    /**
     * Prefix to add to every document
     */
    protected volatile String docIdPrefix = "";

    // When true, close() waits for outstanding messages and then sends a commit.
    private boolean commitAfterCrawl = true;

    /**
     * If true sends an optimize message to AIE when the crawl is complete
     */
    private boolean optimizeAfterCrawl = false;

    /**
     * Maximum number of documents to feed
     */
    private long maxDocs = -1L;

    // Sequence number appended to content pointer IDs; shared by all put overloads so each
    // generated ID gets a distinct suffix.
    private final AtomicLong contentPointerCount = new AtomicLong(0);

    // When true, getContentPointerId appends the client ID and a sequence number to every put ID.
    private boolean createUniqueContentPointerIds = true;

    // Nanoseconds per second, used to turn docs per nanosecond into docs per second.
    private static final double BILLION = 1000000000.0;

    // Maps an original field name (key) to its new name (value); applied to every document in
    // preprocessDocuments, and may be null.
    private Map<String,String> renamedFields = new HashMap<>();

    /**
     * Static timestamp to add to the document if not negative
     */
    private long timestamp = -1;


    ///////////////////////////////////////////////////////////////////
    // Document Store support

    /**
     * Should be documents be stored in the Document Store before feeding ?
     */
    private boolean storeDocumentsBeforeFeeding = false;

    /**
     * Name of the collection to store the documents in the document store
     */
    private String documentStoreCollectionName = "preWorkflow";

    /**
     * If TRUE, store the contentPointers inside the document store.
     */
    private boolean documentStorePersistContentPointers = true;

    /**
     * List of filter fields in the documents stored in the document store.
     */
    private List<String> documentStoreFilterFields = DocumentStoreApi.DEFAULT_FILTER_FIELDS;

    // Obtained lazily from ServiceFactory the first time a DocumentList is sent with storing
    // enabled.
    private DocumentStoreApi documentStoreClient = null;

    //////////////////////////////////////////////////////////////////////////////////////////////////

    private volatile boolean reachMaxDocs = false;

    // Set by delete-by-query and bulk updates so that close() still commits when no documents were
    // fed.
    private boolean sentOther = false;

    // Throws CRAWL_STOPPED if stopped or the document cap was reached; otherwise blocks while
    // paused. An interrupt ends the wait early, is logged as ignored, and the caller proceeds.
    protected void checkState() throws BradatoException {
        if (stopped || reachMaxDocs) {
            throw new BradatoException(ConnectorError.CRAWL_STOPPED, "The crawl was stopped");
        }

        try {
            while (paused) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
            log.ignoreException(e);
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void delete(String... docIds) throws BradatoException {
        checkState();

        // The prefix is added here as well so that deletes address the same IDs that
        // preprocessDocuments assigned when feeding.
        if(StringUtils.isBlank(docIdPrefix)){
            super.delete(docIds);

        }else{
            List<String> list = new ArrayList<String>();
            for(String docId: docIds){
                list.add(docIdPrefix + docId);
            }
            super.delete(list.toArray(new String[list.size()]));
        }
    }

    // Deletes by query through the given query workflow, and marks sentOther so close() will
    // commit.
    public void delete(String queryWorkflow, Query query) throws BradatoException {
        checkState();
        super.deleteByQuery(queryWorkflow, query);
        sentOther = true;
    }

    @Override
    public void bulkUpdate(BulkUpdate message) throws BradatoException {
        checkState();
        directBulkUpdate(message);
    }

    // Sends without calling checkState, so it still works after stop or pause; it also marks
    // sentOther.
    public void directBulkUpdate(BulkUpdate message) throws BradatoException {
        super.bulkUpdate(message);
        sentOther = true;
    }

    // Rewrites the documents in place, in this order: ID prefix, field renames, then the static
    // timestamp field. A rename therefore cannot affect the prefixed ID, and the timestamp field
    // is added after renaming.
    protected void preprocessDocuments(IngestDocument... docs) {
        // Fix up document IDs if need be:
        if (!StringUtils.isBlank(docIdPrefix)) {
            for (IngestDocument doc : docs) {
                doc.setId(docIdPrefix + doc.getId());
            }
        }

        if (renamedFields != null && renamedFields.size() > 0) {
            for (IngestDocument doc : docs) {
                for (Map.Entry<String, String> field : renamedFields.entrySet()) {
                    log.trace("Renaming field %s to %s for % doc", field.getKey(), field.getValue(), doc.getId());
                    doc.renameField(field.getKey(), field.getValue());
                }
            }
        }

        // Negative timestamp (the default -1) means no timestamp field is added.
        if (timestamp >= 0) {
            for (IngestDocument doc : docs) {
                doc.setField("scanner.base.runtime", timestamp);
            }
        }
    }

    /**
     * Direct feeds the given documents to AIE.  This method does not check state and does not count the documents
     * to determine if the max has been reached.
     */
    public void directFeed(IngestDocument... docs) throws BradatoException {
        // Counts the batch for rate logging only; documentsQueued is not increased, so these
        // documents never count toward maxDocs.
        incrementDocumentCount(docs.length);
        preprocessDocuments(docs);
        try {
            super.feed(docs);
        } catch (TransportException te) {
            // A transport failure during system shutdown stops the crawl instead of failing it;
            // later checkState calls then throw CRAWL_STOPPED. Any other transport failure is
            // rethrown.
            if (Bradato.isShuttingDown()) {
                log.info("The system is shutting down. Stopping crawl.");
                stop();
            } else {
                throw te;
            }
        }
    }

    @Override
    public void feed(IngestDocument... docs) throws BradatoException {
        // maxDocs 0 means no document may be fed, so the flag is set before checkState and this
        // first call throws; the default -1 means unlimited.
        if (maxDocs == 0) {
            log.info("Maximum number of documents reached. maxDocs was set to 0. The crawl was stopped");
            reachMaxDocs = true;
        }

        checkState();

        // Rate logging sees the full batch size, before any trimming to the cap below.
        incrementDocumentCount(docs.length);

        preprocessDocuments(docs);

        long remainingDocs = 0;
        // Trims the batch to the remaining allowance. Example: maxDocs 10 with 8 already queued
        // and a batch of 5 gives remainingDocs 2, so only the first 2 documents are sent. A batch
        // exactly equal to the remainder is also copied, unchanged in length.
        if (maxDocs > 0) {
            remainingDocs = maxDocs - documentsQueued.get();
            if (docs.length >= remainingDocs) {
                IngestDocument[] copy = new IngestDocument[(int) remainingDocs];
                System.arraycopy(docs, 0, copy, 0, copy.length);
                docs = copy;
            }
        }
        try {
            super.feed(docs);
        } catch (TransportException te) {
            if (Bradato.isShuttingDown()) {
                log.info("The system is shutting down. Stopping crawl.");
                stop();
                // Returning here skips the queued count and cap check, since the send did not
                // succeed.
                return;
            } else {
                throw te;
            }
        }
        // Counted only after super.feed returned, so failed sends do not use up the cap.
        documentsQueued.addAndGet(docs.length);

        // Continuing the example, 2 sent with remainingDocs 2 sets reachMaxDocs, so the next call
        // throws. A batch of 1 with 2 remaining is not trimmed and does not hit the cap.
        if (maxDocs > 0 && docs.length == remainingDocs) {
            log.info("Maximum number of documents reached. The crawl was stopped");
            reachMaxDocs = true;
        }
    }


    @Override
    protected void sendMessageInternal(PlatformMessage msg) throws BradatoException {

        // Each document of a DocumentList is stored individually before the whole list is sent; an
        // exception from store propagates and prevents the send.
        if(storeDocumentsBeforeFeeding && (msg instanceof DocumentList)) {

            final DocumentList dl = (DocumentList)msg;

            if(documentStoreClient == null) {
                documentStoreClient = ServiceFactory.getService(DocumentStoreApi.class);
            }

            for (IngestDocument doc : dl) {
                documentStoreClient.store(documentStoreCollectionName, doc, documentStoreFilterFields, documentStorePersistContentPointers);
            }
        }

        super.sendMessageInternal(msg);
    }

    @Override
    public ContentPointer put(String id, InputStreamBuilder in) throws BradatoException {
        checkState();
        // The ID is rewritten before upload, so the returned ContentPointer carries the generated
        // ID, not the caller's.
        return super.put(getContentPointerId(id), in);
    }

    // Example: id "report.pdf", client ID "c1" and counter 5 give "report.pdf-c1-5", and the
    // counter moves to 6.
    private String getContentPointerId(String id) {
        if (createUniqueContentPointerIds) {
            return String.format("%s-%s-%d", id, this.getClientId(), contentPointerCount.getAndIncrement());
        } else {
            return id;
        }
    }

    @Override
    public boolean waitForCompletion(long timeout) throws BradatoException {
        // When waiting is disabled this reports completion immediately without consulting the
        // parent.
        if (waitForCompletion) {
            return super.waitForCompletion(timeout);
        } else {
            return true;
        }
    }

    /**
     * Waits for all messages to be processed and optionally commits and optimizes Aie.  If this publisher has stopped, or no
     * documents were fed and no other messages sent, this method will not send any additional
     * message to AIE.
     */
    @Override
    public void close() throws IOException {
        // Order is commit, then optimize, then a final wait. Each is preceded by a wait so it
        // follows all previously sent messages.
        try {
            if (isSendFinalMessages()) {
                if (commitAfterCrawl) {
                    waitForCompletion();
                    this.commit();
                }

                if (optimizeAfterCrawl) {
                    waitForCompletion();
                    log.info("Optimizing AIE");
                    this.optimize();
                }

                waitForCompletion();
            }
        } catch (BradatoException ex) {
            // Shutdown-send and interruption errors are swallowed so closing during shutdown does
            // not fail; other errors are wrapped in IOException. super.close() runs in every case.
            if (ex.getErrorCode() == TransportError.SEND_DURING_SHUTDOWN_ERROR ||
                    ex.getErrorCode() == PlatformError.INTERRUPTED_ERROR) {
            } else {
                throw new IOException("Exception while closing DirectMessagePublisher", ex);
            }
        } finally {
            super.close();
        }
    }

    /**
     * Returns true if we want to send commit and optimize messages.  That happens if the publisher has not been stopped
     * and documents were fed or other messages sent.
     */
    protected boolean isSendFinalMessages() {
        // getDocumentsFed comes from the parent feeder, so directFeed batches also make this true.
        return !stopped && (getDocumentsFed() > 0 || sentOther);
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public long getDocumentsPublished() {
        // Reports the parent's sent count, which is not the documentsQueued counter used for the
        // cap.
        return super.getDocumentsSent();
    }

    @ConfigurationOption(displayName="Wait for completion")
    public boolean isWaitForCompletion() {
        return waitForCompletion;
    }

    public void setWaitForCompletion(boolean waitForCompletion) {
        this.waitForCompletion = waitForCompletion;
    }

    @ConfigurationOption(displayName="Commit After Crawl")
    public boolean isCommitAfterCrawl() {
        return commitAfterCrawl;
    }

    public void setCommitAfterCrawl(boolean commitAfterCrawl) {
        this.commitAfterCrawl = commitAfterCrawl;
    }

    @ConfigurationOption(displayName="Log Interval")
    public int getLogInterval() {
        return logInterval;
    }

    public void setLogInterval(int logInterval) {
        this.logInterval = logInterval;
    }

    /**
     * Returns every multiple of the interval that is passed when the count grows from origCount by numToIncrement.
     * If origCount is 180, interval is 100 and numToIncrement is 40, then the result would be [200]
     *
     * @param origCount The original count
     * @param interval The interval.
     * @param numToIncrement the number of additional items to count
     */
    protected static List<Long> getIntervals(long origCount, long interval, long numToIncrement) {
        // Example: origCount 950, interval 100, numToIncrement 300 gives 9 and 12 completed
        // intervals, producing [1000, 1100, 1200]. A zero increment returns an empty list.
        // interval must be non-zero, which incrementDocumentCount ensures by checking logInterval
        // first.
        List<Long> intervals = new ArrayList<>();
        long numIntervals = origCount / interval;
        long nextNumIntervals = (origCount + numToIncrement) / interval;

        for (int i = 0; i < (nextNumIntervals - numIntervals); i++) {
            intervals.add((numIntervals + i + 1) * interval);
        }

        return intervals;
    }

    /**
     * Logs the feeding rate for every logInterval boundary passed when num documents are added to the queued count.
     * Nothing is logged if the logInterval is not positive.
     *
     * @param num The number of documents queued
     */
    private void incrementDocumentCount(long num) {
        if (logInterval <= 0) {
            return;
        }

        // documentsQueued is only advanced by feed after the send, so this reads the count before
        // the current batch.
        final long queuedSoFar = documentsQueued.get();

        List<Long> intervals = getIntervals(queuedSoFar, logInterval, num);
        if (intervals.size() > 0) {
            long now = System.nanoTime();
            // Rate covers documents since the previous report over the nanoseconds since then.
            // Example: 1000 documents over 2,000,000,000 ns logs 500.0 docs/sec. The same rate is
            // printed for each boundary crossed.
            double totalDocs = (queuedSoFar + num) - lastReportCount;

            double elapsedNano = now - lastIntervalReport;

            for (Long interval : intervals) {
                log.info("feeding document %d (%.1f docs/sec)", interval, ((totalDocs / elapsedNano) * BILLION));
            }

            // Resets the reference point so the next rate covers only documents fed after this
            // report.
            lastReportCount = queuedSoFar + num;
            lastIntervalReport = now;
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    public boolean isStopped() {
        return stopped;
    }

    // The prefix applies to IDs in feed, directFeed and delete(String...); blank means IDs are
    // left unchanged.
    public void setPrefix(String value) {
        this.docIdPrefix = value;
    }

    @ConfigurationOption(longOpt="prefix", displayName="Document ID Prefix")
    public String getPrefix() {
        return docIdPrefix;
    }

    // Negative means unlimited; 0 makes the next feed throw; positive values cap the documents
    // counted by feed().
    public void setMaxDocs(long value) {
        maxDocs = value;
    }

    @ConfigurationOption(displayName="Maximum Ingested Documents", description="Will automatic stop the publisher when the given max is reached")
    public long getMaxDocs() {
        return maxDocs;
    }

    @ConfigurationOption(displayName="Optimize After Crawl", description="Sends an optimize message to AIE when complete.")
    public boolean isOptimizeAfterCrawl() {
        return optimizeAfterCrawl;
    }

    public void setOptimizeAfterCrawl(boolean optimizeAfterCrawl) {
        this.optimizeAfterCrawl = optimizeAfterCrawl;
    }

    // Same flow as the other put overloads: checkState, then ID rewriting, then upload.
    @Override
    public ContentPointer put(String id, byte[] bytes) throws BradatoException {
        checkState();
        return super.put(getContentPointerId(id), bytes);
    }

    // Same flow as the other put overloads: checkState, then ID rewriting, then upload.
    @Override
    public ContentPointer put(String id, File f) throws BradatoException {
        checkState();
        return super.put(getContentPointerId(id), f);
    }

    // Same flow as the other put overloads: checkState, then ID rewriting, then upload.
    @Override
    public ContentPointer put(String id, InputStream input) throws BradatoException {
        checkState();
        return super.put(getContentPointerId(id), input);
    }

    @ConfigurationOption(displayName="Create Unique Content Pointer IDs", description="If true, makes all ContentPointer ids unique to avoid collisions at ingest worklfow time")
    public boolean isCreateUniqueContentPointerIds() {
        return createUniqueContentPointerIds;
    }

    public void setCreateUniqueContentPointerIds(boolean createUniqueContentPointerIds) {
        this.createUniqueContentPointerIds = createUniqueContentPointerIds;
    }

    @ConfigurationOption(displayName="Field Mappings", description="Enter the orginal document field names and a new field name.",
            formEntryClass = "com.bradato.gwt.model.form.client.entries.String2StringMapEntry")
    public Map<String, String> getRenamedFields() {
        return renamedFields;
    }

    // Null or empty disables renaming; preprocessDocuments checks both.
    public void setRenamedFields(Map<String, String> renamedFields) {
        this.renamedFields = renamedFields;
    }


    @ConfigurationOption(displayName="Store Documents Before Feeding",
            description="If true, all documents will be saved in the Document Store prior to feeding")
    public boolean isStoreDocumentsBeforeFeeding() {
        return storeDocumentsBeforeFeeding;
    }

    public void setStoreDocumentsBeforeFeeding(boolean storeDocumentsBeforeFeeding) {
        // Only affects DocumentList messages passed through sendMessageInternal.
        this.storeDocumentsBeforeFeeding = storeDocumentsBeforeFeeding;
    }


    @ConfigurationOption(displayName="Collection Name",
            description="Collection name for the documents in the store")
    public String getDocumentStoreCollectionName() {
        return documentStoreCollectionName;
    }

    public void setDocumentStoreCollectionName(String documentStoreCollectionName) {
        this.documentStoreCollectionName = documentStoreCollectionName;
    }


    @ConfigurationOption(displayName="Store ContentPointers",
            description="Store ContentPointers from the documents in the DocumentStore")
    public boolean isDocumentStorePersistContentPointers() {
        return documentStorePersistContentPointers;
    }

    public void setDocumentStorePersistContentPointers(boolean documentStorePersistContentPointers) {
        this.documentStorePersistContentPointers = documentStorePersistContentPointers;
    }


    @ConfigurationOption(displayName="Filter Fields",
            formEntryClass = "com.bradato.gwt.model.form.client.entries.StringListEntry",
            description="List of field names that support filtering using only the document store API's for later retrieval.  " +
                    "The field values in for these fields should contain a few frequenely used values, ie low cardinality." )
    public List<String> getDocumentStoreFilterFields() {
        return documentStoreFilterFields;
    }

    // Passed unchanged to each Document Store store call along with the collection name.
    public void setDocumentStoreFilterFields(List<String> documentStoreFilterFields) {
        this.documentStoreFilterFields = documentStoreFilterFields;
    }

    public long getTimestamp(){
        return this.timestamp;
    }

    // Any value zero or above is written to the "scanner.base.runtime" field of every fed
    // document; a negative value disables this.
    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }
}
