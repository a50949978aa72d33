/*
 * Collects fed documents in an in-memory list instead of sending them anywhere, rewriting each one
 * with the configured id prefix, field renames, static fields and a scanner timestamp, and
 * rejecting documents beyond a maximum count. Every feed overload funnels into the synchronized
 * varargs feed. Deletes, bulk updates, message groups and pause, resume and stop do nothing, and
 * the state queries return fixed values. The setters must be called before feeding, because a
 * maxDocs of zero makes the first document fail.
 */
package com.bradato.admin.beans.connector;

import com.bradato.connector.runtime.PauseableMessagePublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoPrincipalKey;
import com.bradato.sdk.security.SecurityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class CapturingMessagePublisher implements PauseableMessagePublisher {
    /**
     * Holds every captured document in feed order; getDocuments hands out this list itself, not a
     * copy.
     */
    private final List<IngestDocument> docList = new ArrayList<>();
    /**
     * Defaults to zero, which rejects the first document, so setMaxDocs must be called before any
     * feed.
     */
    private int maxDocs;
    private String docIdPrefix;
    private Map<String,String> renamedFields;
    private Map<String,Object> staticFields;
    private String workflow;
    private long timestamp;

    public synchronized List<IngestDocument> getDocuments() {
        // Callers receive the live list, so later feeds show up in a list they already hold.
        return docList;
    }

    public boolean isStopped() {
        return false;
    }

    public ContentPointer put(String id, InputStreamBuilder in) throws BradatoException {
        return null;
    }


    public synchronized void feed(IngestDocument... docs) throws BradatoException {
        for(IngestDocument d : docs) {
            // The limit is checked per document, so earlier documents in the same call stay
            // captured. Example: with maxDocs 2, feeding three documents keeps two and throws on
            // the third.
            if(docList.size() >= maxDocs) {
                throw new BradatoException(ConnectorError.CRAWL_STOPPED, "Maximum number of documents reached. The crawl was stopped");
            }
            if(StringUtils.isNotBlank(docIdPrefix)) {
                // A blank or null prefix leaves the id unchanged; prefix "web-" with id "42" gives
                // "web-42".
                d.setId(docIdPrefix + d.getId());
            }
            if(renamedFields != null) {
                for(Map.Entry<String,String> rename : renamedFields.entrySet()) {
                    d.renameField(rename.getKey(), rename.getValue());
                }
            }
            if(staticFields != null) {
                for(Map.Entry<String,Object> o : staticFields.entrySet()) {
                    // Static values are added to each document on top of any values it already
                    // carries.
                    d.addValue(o.getKey(), IngestFieldValue.valueOf(o.getValue()));
                }
            }
            // Every captured document is stamped with the timestamp set through setTimestamp,
            // which is zero if it was never set.
            d.setField("scanner.base.runtime", timestamp);
            docList.add(d);
        }
    }

    public void feed(IngestDocument doc, BradatoAcl acl) throws BradatoException {
        // The ACL is not kept; only the document is captured.
        feed(doc);
    }

    public void feed(BradatoPrincipal principal) throws BradatoException {
        // A principal is converted into an ingest document and then captured like any other
        // document.
        feed(SecurityUtils.createIngestDocument(principal));
    }

    public void deletePrincipal(BradatoPrincipalKey key) throws BradatoException {
        // NOOP
    }

    public void delete(String... docId) throws BradatoException {
        // NOOP
    }

    public void delete(String queryWorkflow, Query query) throws BradatoException {
        // NOOP

    }

    public void bulkUpdate(BulkUpdate message) throws BradatoException {
        // NOOP
    }

    public void startMessageGroup() throws BradatoException {
        // NOOP
    }

    public void endMessageGroup() throws BradatoException {
        // NOOP
    }

    public boolean isMessageGroupInProgress() {
        return false;
    }

    @Override
    public void pause() {
        // NOOP
    }

    @Override
    public void resume() {
        // NOOP
    }

    @Override
    public void stop() {
        // NOOP
    }

    @Override
    public long getDocumentsPublished() {
        // Equals the number of captured documents, since every feed adds to the list and nothing
        // ever removes from it.
        return docList.size();
    }

    public void setIngestWorkflowName(String wfq) {
        workflow = wfq;
    }

    @Override
    public boolean isPaused() {
        return false;
    }
    public synchronized void setMaxDocs(int maxDocs) {
        this.maxDocs = maxDocs;
    }
    public synchronized void setStaticFields(Map<String, Object> map) {
        this.staticFields = map;
    }
    public synchronized void setRenamedFields(Map<String, String> map) {
        this.renamedFields = map;
    }

    public String getDocIdPrefix() {
        return docIdPrefix;
    }
    public void setDocIdPrefix(String docIdPrefix) {
        this.docIdPrefix = docIdPrefix;
    }

    public boolean waitForCompletion(long timeoutMillis)
            throws BradatoException {
        // Nothing is queued, so this always reports completion at once.
        return true;
    }

    @Override
    public void close() throws IOException {
    }

    public UUID getClientId() {
        return null;
    }

    public String getIngestWorkflowName() {
        return workflow;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
