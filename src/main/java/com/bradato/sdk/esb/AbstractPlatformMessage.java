/*
 * Holds the state every platform message carries and fixes how that state is exposed, sized and
 * copied. Properties, metadata and history are built on demand when null, so readers never meet a
 * null collection; the message id and workflow queue stay null until set. The queue is copied on
 * set and on clone. A clone gets its own id, queue, property map and metadata, but starts with an
 * empty history.
 */
package com.bradato.sdk.esb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for platform messages: keeps the client id, message id, workflow queue, properties,
 * metadata and message history.
 */
public abstract class AbstractPlatformMessage implements PlatformMessage {

    private static final long serialVersionUID = 4405620367812045741L;

    /** Estimated overhead of an empty message, in bytes. */
    protected static final long BASE_MESSAGE_SIZE = 256;

    private UUID clientId;
    private MessageId messageId;
    private WorkflowQueue workflowQueue;
    private HashMap<String, Object> properties = new HashMap<String, Object>();
    private MessageMetadata metadata = new MessageMetadata();
    private ArrayList<MessageHistory> messageHistory = new ArrayList<MessageHistory>();

    protected AbstractPlatformMessage() {
    }

    protected AbstractPlatformMessage(UUID clientId) {
        this.clientId = clientId;
    }

    @Override
    public UUID getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(UUID clientId) {
        this.clientId = clientId;
    }

    @Override
    public MessageId getMessageId() {
        return messageId;
    }

    @Override
    public void setMessageId(MessageId messageId) {
        this.messageId = messageId;
    }

    @Override
    public WorkflowQueue getWorkflowQueue() {
        return workflowQueue;
    }

    @Override
    public WorkflowQueue getWorkflowQueue(boolean create) {
        // Creates a queue only when none exists and create is true. The returned queue is this
        // message's own, so changes made through it do alter the message, unlike changes to a
        // queue passed to setWorkflowQueue.
        if (workflowQueue == null && create) {
            workflowQueue = new WorkflowQueue();
        }
        return workflowQueue;
    }

    /**
     * Passing null clears the queue instead of copying it.
     */
    @Override
    public void setWorkflowQueue(WorkflowQueue workflowQueue) {
        // A copy, so that queues shared by configuration are never changed by a message.
        this.workflowQueue = workflowQueue == null ? null : new WorkflowQueue(workflowQueue);
    }

    @Override
    public MessageMetadata getMetadata() {
        if (metadata == null) {
            metadata = new MessageMetadata();
        }
        return metadata;
    }

    @Override
    public Object getProperty(String name) {
        // Returns null both for an absent name and for a name stored with a null value.
        return properties().get(name);
    }

    @Override
    public <T> T getProperty(String name, T defaultValue) {
        // Passes the stored value, or null when the name is absent, to PropertyValues.convert
        // together with defaultValue; that call decides the result.
        return PropertyValues.convert(properties().get(name), defaultValue);
    }

    @Override
    public void setProperty(String name, Object value) {
        properties().put(name, value);
    }

    @Override
    public Object removeProperty(String name) {
        return properties().remove(name);
    }

    /** The properties; a message read by a reflection-based deserializer may come without them. */
    private HashMap<String, Object> properties() {
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        return properties;
    }

    @Override
    public List<MessageHistory> getMessageHistory() {
        if (messageHistory == null) {
            messageHistory = new ArrayList<MessageHistory>();
        }
        return messageHistory;
    }

    @Override
    public void addMessageHistory(MessageHistory entry) {
        if (entry != null) {
            getMessageHistory().add(entry);
        }
    }

    @Override
    public void addMessageHistory(List<MessageHistory> entries) {
        // Skips the message's own history list, since adding it to itself would append every entry
        // a second time.
        if (entries != null && entries != messageHistory) {
            getMessageHistory().addAll(entries);
        }
    }

    @Override
    public long getEstimatedSize() {
        long size = BASE_MESSAGE_SIZE;
        // Each property adds the estimate for its key plus the estimate for its value. For
        // example, one property and no queue gives 256 plus those two numbers.
        for (Map.Entry<String, Object> e : properties().entrySet()) {
            size += PropertyValues.estimateSize(e.getKey()) + PropertyValues.estimateSize(e.getValue());
        }
        // Reads the field rather than calling getWorkflowQueue(true), so estimating never creates
        // a queue; metadata and history add nothing to the size.
        if (workflowQueue != null) {
            for (String wf : workflowQueue) {
                size += PropertyValues.estimateSize(wf);
            }
        }
        return size;
    }

    @Override
    public String toMessageString() {
        return String.format("%s[clientId=%s, id=%s, workflows=%s]", getClass().getSimpleName(), clientId, messageId,
                workflowQueue);
    }

    @Override
    public String toString() {
        return toMessageString();
    }

    @Override
    public AbstractPlatformMessage clone() {
        try {
            // Object.clone copies fields by reference, so the lines below give the copy its own
            // id, queue, property map, metadata and history before it is returned.
            AbstractPlatformMessage copy = (AbstractPlatformMessage) super.clone();
            copy.messageId = messageId == null ? null : messageId.copy();
            copy.workflowQueue = workflowQueue == null ? null : new WorkflowQueue(workflowQueue);
            // A new map whose values are shared with this message, so mutating a stored object is
            // visible through both messages.
            copy.properties = new HashMap<String, Object>(properties());
            copy.metadata = metadata == null ? new MessageMetadata() : metadata.copy();
            // The copy starts with no history instead of sharing or duplicating this message's
            // entries.
            copy.messageHistory = new ArrayList<MessageHistory>();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
