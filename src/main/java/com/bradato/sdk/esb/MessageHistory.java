package com.bradato.sdk.esb;

import java.io.Serializable;

/**
 * One step of a message's path: the node and component that handled it, when, and for how long.
 */
public class MessageHistory implements Serializable, Cloneable {

    private static final long serialVersionUID = -1398290766245734187L;

    private String node;
    private String component;
    private long timestamp;
    private long processingTime;

    public MessageHistory(String node, String component, long timestamp, long processingTime) {
        this.node = node;
        this.component = component;
        this.timestamp = timestamp;
        this.processingTime = processingTime;
    }

    public String getNode() {
        return node;
    }

    public String getComponent() {
        return component;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return milliseconds the component took, or a negative value when unknown
     */
    public long getProcessingTime() {
        return processingTime;
    }

    /**
     * The only setter, so the time can be filled in after the entry is made.
     */
    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    @Override
    public MessageHistory clone() {
        try {
            // The fields are strings and primitives, so the shallow copy is independent; the
            // exception cannot occur because the class is Cloneable.
            return (MessageHistory) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Prints e.g. "node1/parser@1234+12ms"; a negative time is left out.
        return node + "/" + component + "@" + timestamp + (processingTime >= 0 ? "+" + processingTime + "ms" : "");
    }
}
