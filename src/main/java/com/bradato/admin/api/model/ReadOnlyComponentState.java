package com.bradato.admin.api.model;

import java.io.Serializable;

/**
 * The latest throughput figures of a component (over the cluster).
 */
public class ReadOnlyComponentState implements Serializable {
    /**
     * Kept fixed so a state serialized on another node still reads back.
     */
    private static final long serialVersionUID = 1L;

    private String componentName;
    /**
     * Rates are doubles per second. The processed totals are long counts. Documents and messages
     * are counted apart, since one message can carry several documents.
     */
    private double documentsPerSecond;
    private long documentsProcessed;
    private double messagesPerSecond;
    private long messagesProcessed;
    /**
     * The three percentages are stored as given. Nothing here keeps them within 0 to 100 or makes
     * them add up to 100.
     */
    private double percentBlockedForInput;
    private double percentBlockedSending;
    private double percentProcessing;

    /** @return the qualified name of the component, "workflow.component" */
    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public double getDocumentsPerSecond() {
        return documentsPerSecond;
    }

    public void setDocumentsPerSecond(double documentsPerSecond) {
        this.documentsPerSecond = documentsPerSecond;
    }

    public long getDocumentsProcessed() {
        return documentsProcessed;
    }

    public void setDocumentsProcessed(long documentsProcessed) {
        this.documentsProcessed = documentsProcessed;
    }

    public double getMessagesPerSecond() {
        return messagesPerSecond;
    }

    public void setMessagesPerSecond(double messagesPerSecond) {
        this.messagesPerSecond = messagesPerSecond;
    }

    public long getMessagesProcessed() {
        return messagesProcessed;
    }

    public void setMessagesProcessed(long messagesProcessed) {
        this.messagesProcessed = messagesProcessed;
    }

    /** @return the share of time the component waited for input, in percent */
    public double getPercentBlockedForInput() {
        return percentBlockedForInput;
    }

    public void setPercentBlockedForInput(double percentBlockedForInput) {
        this.percentBlockedForInput = percentBlockedForInput;
    }

    /** @return the share of time the component waited to send, in percent */
    public double getPercentBlockedSending() {
        return percentBlockedSending;
    }

    public void setPercentBlockedSending(double percentBlockedSending) {
        this.percentBlockedSending = percentBlockedSending;
    }

    /** @return the share of time the component was busy, in percent */
    public double getPercentProcessing() {
        return percentProcessing;
    }

    public void setPercentProcessing(double percentProcessing) {
        this.percentProcessing = percentProcessing;
    }
}
