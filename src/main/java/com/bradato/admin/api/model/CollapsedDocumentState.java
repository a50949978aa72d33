package com.bradato.admin.api.model;

import com.bradato.sysstate.DocumentState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The documents of one message in flight, collapsed into one entry: where the message is and the
 * ids and sizes of its documents.
 */
public class CollapsedDocumentState implements Serializable {
    /**
     * Kept fixed so a state serialized on another node still reads back.
     */
    private static final long serialVersionUID = 1L;

    private String messageId;
    private String componentName;
    /**
     * Stays null until it is set.
     */
    private DocumentState.Status status;
    private String threadName;
    private String threadType;
    private String messageClass;
    /**
     * A plain string. It is not parsed or checked here.
     */
    private String uri;
    private String documentBeingProcessed;
    /**
     * Both lists start empty and have no setters, so they are filled through the getters. Keep
     * docSizes in step with docIds, index by index: ids [a, b] go with sizes [1.5, 0.25], so that
     * size i belongs to id i.
     */
    private List<String> docIds = new ArrayList<String>();
    private List<Float> docSizes = new ArrayList<Float>();

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public DocumentState.Status getStatus() {
        return status;
    }

    public void setStatus(DocumentState.Status status) {
        this.status = status;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadType() {
        return threadType;
    }

    public void setThreadType(String threadType) {
        this.threadType = threadType;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }

    /** @return the address the message comes from or goes to */
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /** @return the document the component is working on, or null */
    public String getDocumentBeingProcessed() {
        return documentBeingProcessed;
    }

    public void setDocumentBeingProcessed(String documentBeingProcessed) {
        this.documentBeingProcessed = documentBeingProcessed;
    }

    /** @return the ids of the message's documents; the list itself */
    public List<String> getDocIds() {
        return docIds;
    }

    /** @return the sizes of the message's documents, in the order of their ids */
    public List<Float> getDocSizes() {
        return docSizes;
    }
}
