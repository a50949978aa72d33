package com.bradato.sdk.ingest;

import com.bradato.sdk.esb.GroupedMessage;
import com.bradato.sdk.esb.GroupedMessageId;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.QueryString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Changes many documents at once: deletes them, or applies the fields of a template document to
 * them (partial modes). The documents are named by id, or by a query; a query given as text can be
 * run through query workflows first to resolve it.
 */
public class BulkUpdate extends IndexMessage implements GroupedMessage {

    private static final long serialVersionUID = 5573052839470922307L;

    private DocumentMode documentMode;
    /** The fields to apply in the partial modes. */
    private IngestDocument document;
    /**
     * Never null: the setters below replace it with a copy, never with null.
     */
    private ArrayList<String> documentIds = new ArrayList<String>();
    private Query query;
    private WorkflowQueue queryWorkflowQueue;
    private String schemaName;
    /** The zones to update; null for all. */
    private LinkedHashSet<String> zones;
    private GroupedMessageId groupedMessageId;

    public BulkUpdate(DocumentMode documentMode) {
        this.documentMode = documentMode;
    }

    public DocumentMode getDocumentMode() {
        return documentMode;
    }

    public void setDocumentMode(DocumentMode documentMode) {
        this.documentMode = documentMode;
    }

    /**
     * @return the template document whose fields are applied, or null
     */
    public IngestDocument getDocument() {
        return document;
    }

    public void setDocument(IngestDocument document) {
        this.document = document;
    }

    public List<String> getDocumentIds() {
        // The live list; changes to it change this message.
        return documentIds;
    }

    /** Null clears the ids. */
    public void setDocumentIds(List<String> documentIds) {
        // Copies, so later changes to the caller's list do not reach this message.
        this.documentIds = documentIds == null ? new ArrayList<String>() : new ArrayList<String>(documentIds);
    }

    public void setDocumentIds(String... documentIds) {
        // Unlike the list overload, a null array throws NullPointerException in Arrays.asList.
        this.documentIds = new ArrayList<String>(Arrays.asList(documentIds));
    }

    public void addDocumentId(String documentId) {
        documentIds.add(documentId);
    }

    /**
     * @return the query naming the documents, or null when they are named by id
     */
    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * Sets the query as text in the given query language ("simple" or "advanced").
     */
    public void setQuery(String query, String queryLanguage) {
        // Replaces any query set before, including a Query object.
        this.query = new QueryString(query, queryLanguage);
    }

    /**
     * @return the query workflows that resolve the query before the update reaches the index, or
     *         null
     */
    public WorkflowQueue getQueryWorkflowQueue() {
        return queryWorkflowQueue;
    }

    public void setQueryWorkflowQueue(WorkflowQueue queryWorkflowQueue) {
        this.queryWorkflowQueue = queryWorkflowQueue;
    }

    /**
     * @return the schema the query is run against, or null for the default
     */
    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * @return the zones to update, or null for all zones
     */
    public Set<String> getZones() {
        return zones;
    }

    public void setZones(String... zones) {
        // A null array means all zones; duplicates are dropped and the first order kept.
        this.zones = zones == null ? null : new LinkedHashSet<String>(Arrays.asList(zones));
    }

    @Override
    public GroupedMessageId getGroupedMessageId() {
        return groupedMessageId;
    }

    @Override
    public void setGroupedMessageId(GroupedMessageId groupedMessageId) {
        this.groupedMessageId = groupedMessageId;
    }

    @Override
    public void addMessageToGroup(GroupedMessage message) {
        // The child id is derived from this message's group id; with no group id the child gets
        // none.
        message.setGroupedMessageId(groupedMessageId == null ? null : groupedMessageId.addChild());
    }

    @Override
    public long getEstimatedSize() {
        // A rough 48 bytes per id plus the template; ten ids without a template add 480 to the
        // base.
        long size = super.getEstimatedSize() + 48L * documentIds.size();
        return document == null ? size : size + document.getEstimatedSize();
    }

    @Override
    public BulkUpdate clone() {
        // Ids, zones, workflow queue and group id are copied so the clone can change them alone;
        // the template document and query are not copied here.
        BulkUpdate copy = (BulkUpdate) super.clone();
        copy.documentIds = new ArrayList<String>(documentIds);
        copy.zones = zones == null ? null : new LinkedHashSet<String>(zones);
        copy.queryWorkflowQueue = queryWorkflowQueue == null ? null : new WorkflowQueue(queryWorkflowQueue);
        copy.groupedMessageId = groupedMessageId == null ? null : groupedMessageId.copy();
        return copy;
    }

    @Override
    public String toMessageString() {
        return super.toMessageString() + "[mode=" + documentMode + ", ids=" + documentIds + ", query=" + query + "]";
    }
}
