package com.bradato.sdk.search;

import com.bradato.sdk.esb.AbstractPlatformMessage;
import com.bradato.sdk.search.facet.FacetResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The answer to a {@link QueryRequest}: the request itself (as the workflows left it), the result
 * documents, the facets, feedback from the components, and the time spent in each phase in
 * milliseconds. It takes over the request's client, message id, workflows and metadata, so it
 * travels on through the rest of the query workflow.
 */
public class QueryResponse extends AbstractPlatformMessage {

    private static final long serialVersionUID = 1L;

    private QueryRequest queryRequest;
    private SearchDocumentList documents = new SearchDocumentList(0);
    private ArrayList<FacetResponse> facets = new ArrayList<FacetResponse>();
    private ArrayList<QueryFeedback> feedback = new ArrayList<QueryFeedback>();
    private long queryTimestamp;
    private long searchTime;
    private long facetTime;
    private long highlightTime;
    private long resultTime;
    private long workflowTime;

    /**
     * The request must not be null. Its message id, workflow queue, metadata entries and message
     * history are taken over so the response continues the same query workflow.
     */
    public QueryResponse(QueryRequest request) {
        super(request.getClientId());
        this.queryRequest = request;
        setMessageId(request.getMessageId());
        setWorkflowQueue(request.getWorkflowQueue());
        getMetadata().putAll(request.getMetadata());
        addMessageHistory(request.getMessageHistory());
    }

    public QueryRequest getQueryRequest() {
        return queryRequest;
    }

    /** Never null. */
    public SearchDocumentList getDocuments() {
        return documents;
    }

    public void setDocuments(SearchDocumentList documents) {
        // Null becomes an empty page, so getDocuments, getTotalRows and toMessageString never see
        // null.
        this.documents = documents != null ? documents : new SearchDocumentList(0);
    }

    /** All results found, also those not returned. */
    public long getTotalRows() {
        // -1 when the engine did not know the total.
        return documents.getNumberFound();
    }

    /** Same as {@link #getTotalRows()}. */
    public long getTotalCount() {
        return getTotalRows();
    }

    /** The facets, in the order of the request's facet requests; never null. */
    public List<FacetResponse> getFacets() {
        return facets;
    }

    public void setFacets(FacetResponse[] facets) {
        // The array is copied into a new list, so later changes to the array leave the facets
        // alone. Null gives an empty list.
        this.facets = facets != null ? new ArrayList<FacetResponse>(Arrays.asList(facets)) : new ArrayList<FacetResponse>();
    }

    public List<QueryFeedback> getFeedback() {
        return feedback;
    }

    public void addFeedback(QueryFeedback value) {
        feedback.add(value);
    }

    public void addFeedback(String componentName, String messageName, String message) {
        addFeedback(new QueryFeedback(componentName, messageName, message));
    }

    /** When the query was received, in milliseconds since the epoch. */
    public long getQueryTimestamp() {
        return queryTimestamp;
    }

    public void setQueryTimestamp(long queryTimestamp) {
        this.queryTimestamp = queryTimestamp;
    }

    public long getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(long searchTime) {
        this.searchTime = searchTime;
    }

    public long getFacetTime() {
        return facetTime;
    }

    public void setFacetTime(long facetTime) {
        this.facetTime = facetTime;
    }

    public long getHighlightTime() {
        return highlightTime;
    }

    public void setHighlightTime(long highlightTime) {
        this.highlightTime = highlightTime;
    }

    public long getResultTime() {
        return resultTime;
    }

    public void setResultTime(long resultTime) {
        this.resultTime = resultTime;
    }

    /** Time spent in the workflows around the engines. */
    public long getWorkflowTime() {
        return workflowTime;
    }

    public void setWorkflowTime(long workflowTime) {
        this.workflowTime = workflowTime;
    }

    /** A copy holding a copy of the request and its own lists. */
    @Override
    public QueryResponse clone() {
        // The facet and feedback lists are new, but the FacetResponse and QueryFeedback objects in
        // them are shared with this response. The document list is left as super.clone() returned
        // it.
        QueryResponse clone = (QueryResponse) super.clone();
        clone.queryRequest = queryRequest != null ? queryRequest.clone() : null;
        clone.facets = new ArrayList<FacetResponse>(facets);
        clone.feedback = new ArrayList<QueryFeedback>(feedback);
        return clone;
    }

    @Override
    public String toMessageString() {
        return super.toMessageString() + " rows=" + getTotalRows() + " " + queryRequest;
    }
}
