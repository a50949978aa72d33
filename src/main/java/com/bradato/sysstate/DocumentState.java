package com.bradato.sysstate;

import com.bradato.sdk.esb.MessageId;

/**
 * Where a document (or a message without documents) is: queued, being sent, or being processed
 * by a component, and by which thread. States sort by message id, then document id.
 */
public class DocumentState implements Comparable<DocumentState> {

  /** Where the document is. */
  public enum Status {
    /** Held by a component outside the bus queues. */
    InitialState,
    /** Waiting in a queue. */
    Queued,
    /** Being put into a queue. */
    Queuing,
    /** Its message is being processed. */
    MessageIsBeingProcessed,
    /** This very document is being worked on. */
    ProcessingDocument
  }

  /** What the thread holding the document does. */
  public enum ThreadType {
    /**
     * Where ThreadState starts, until the thread reports what it is.
     */
    Unknown,
    /** Runs components. */
    Worker,
    /** Takes messages from an endpoint. */
    Receiver,
    /** Hands messages to components. */
    Manager
  }

  private String documentId;
  private String componentName;
  private MessageId messageId;
  /**
   * Stays 0 until set.
   */
  private float documentSize;
  private String fromOrToUri;
  private Status state;
  private ThreadType threadType;
  private String threadName;
  private String messageClass;

  public String getDocumentId() {
    return documentId;
  }

  public void setDocumentId(String documentId) {
    this.documentId = documentId;
  }

  public String getComponentName() {
    return componentName;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  public MessageId getMessageId() {
    return messageId;
  }

  public void setMessageId(MessageId messageId) {
    this.messageId = messageId;
  }

  /** @return the size of the document in megabytes, when it was measured */
  public float getDocumentSize() {
    return documentSize;
  }

  public void setDocumentSize(float documentSize) {
    this.documentSize = documentSize;
  }

  /** @return the uri the document is queued at or sent to, or null */
  public String getFromOrToUri() {
    return fromOrToUri;
  }

  public void setFromOrToUri(String fromOrToUri) {
    this.fromOrToUri = fromOrToUri;
  }

  public Status getState() {
    return state;
  }

  public void setState(Status state) {
    this.state = state;
  }

  public ThreadType getThreadType() {
    return threadType;
  }

  public void setThreadType(ThreadType threadType) {
    this.threadType = threadType;
  }

  public String getThreadName() {
    return threadName;
  }

  public void setThreadName(String threadName) {
    this.threadName = threadName;
  }

  /** @return the simple class name of a message that holds no documents, or null */
  public String getMessageClass() {
    return messageClass;
  }

  public void setMessageClass(String messageClass) {
    this.messageClass = messageClass;
  }

  @Override
  public int compareTo(DocumentState o) {
    // Message ids compare by their string form; a null message id or document id sorts before any
    // other.
    int c = compare(messageId == null ? null : messageId.toString(), o.messageId == null ? null : o.messageId.toString());
    // There is no equals to match: in a sorted set, only one state is kept per message and
    // document id pair.
    return c != 0 ? c : compare(documentId, o.documentId);
  }

  /**
   * Two nulls are equal; null comes before any string.
   */
  private static int compare(String a, String b) {
    if (a == null) {
      return b == null ? 0 : -1;
    }
    return b == null ? 1 : a.compareTo(b);
  }

  @Override
  public String toString() {
    // The class part appears only for a message without documents.
    return String.format("[msg=%s doc=%s state=%s component=%s uri=%s thread=%s(%s)%s]", messageId, documentId, state,
        componentName, fromOrToUri, threadName, threadType, messageClass == null ? "" : " class=" + messageClass);
  }
}
