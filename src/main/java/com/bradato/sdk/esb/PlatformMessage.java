package com.bradato.sdk.esb;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * A message that travels between the components of a node and between nodes. Every message
 * carries the id of the client that sent it, its own id, the queue of workflows it still has to
 * visit, free-form properties, metadata and the history of the components it passed.
 */
public interface PlatformMessage extends Serializable, Cloneable {

    UUID getClientId();

    void setClientId(UUID clientId);

    MessageId getMessageId();

    void setMessageId(MessageId messageId);

    /**
     * @return the workflow queue, or null when the message has none
     */
    WorkflowQueue getWorkflowQueue();

    /**
     * @param create whether an empty queue is created and set when the message has none
     */
    WorkflowQueue getWorkflowQueue(boolean create);

    void setWorkflowQueue(WorkflowQueue workflowQueue);

    /**
     * Metadata is kept apart from the properties; MessageDomainManager reads the domain from the
     * properties, not from here.
     */
    MessageMetadata getMetadata();

    Object getProperty(String name);

    /**
     * @return the property, converted to the type of the default where it is stored as text, or
     *         the default when the property is not set
     */
    <T> T getProperty(String name, T defaultValue);

    /**
     * Properties travel with the message when it is serialized, so a value that isn't serializable
     * breaks that.
     */
    void setProperty(String name, Object value);

    Object removeProperty(String name);

    List<MessageHistory> getMessageHistory();

    void addMessageHistory(MessageHistory entry);

    void addMessageHistory(List<MessageHistory> entries);

    /**
     * @return a rough estimate in bytes of the memory this message takes
     */
    long getEstimatedSize();

    /**
     * @return a short description of the message for logs
     */
    String toMessageString();

    /**
     * @return a copy with its own workflow queue, properties, metadata and id, and an empty history
     */
    PlatformMessage clone();
}
