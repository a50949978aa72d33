/*
 * Builds audit records by writing every setter into one private mutable Detail and handing out
 * copies from build(). Because each build returns a new object, the same builder can produce
 * several records, and later setter calls never change a record already built. Each setter
 * overwrites its field and returns the builder for chaining. from() seeds the builder from an
 * existing record, and AuditUtils then overrides the result code, node or error before building.
 */
package com.bradato.esb.audit;

import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.esb.ProcessingResultCode;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Builds audit detail records. The date defaults to the time of {@link #build()}; the sequence id
 * is left to the audit store, which numbers the records it keeps.
 */
public class AuditDetailBuilder {

  /**
   * The one working record. Setters change it in place, but it is never returned itself, only
   * copied in build().
   */
  private final Detail d = new Detail();

  /** Starts from a copy of an existing record. */
  public AuditDetailBuilder from(AuditDetail other) {
    // Thirteen fields are copied, but not sequenceId or date. A derived record therefore keeps
    // sequence id -1 unless one is set, and gets a new date at build unless date() is called.
    d.clientId = other.getClientId();
    d.id = other.getId();
    d.correlationId = other.getCorrelationId();
    d.resultCode = other.getResultCode();
    d.messageClass = other.getMessageClass();
    d.node = other.getNode();
    d.component = other.getComponent();
    d.errorCode = other.getErrorCode();
    d.errorMessage = other.getErrorMessage();
    d.exceptionClass = other.getExceptionClass();
    d.parentId = other.getParentId();
    d.ancestorId = other.getAncestorId();
    d.documentMode = other.getDocumentMode();
    return this;
  }

  /** The number a store gives the record. */
  public AuditDetailBuilder sequenceId(long sequenceId) {
    d.sequenceId = sequenceId;
    return this;
  }

  /** When the record was made; now when not given. */
  public AuditDetailBuilder date(Date date) {
    d.date = date;
    return this;
  }

  public AuditDetailBuilder clientId(UUID clientId) {
    d.clientId = clientId;
    return this;
  }

  /** The message id, or the document id when the record is about a document. */
  public AuditDetailBuilder id(String id) {
    d.id = id;
    return this;
  }

  public AuditDetailBuilder correlationId(UUID correlationId) {
    d.correlationId = correlationId;
    return this;
  }

  /** The class of the message; left null for a document. */
  public AuditDetailBuilder messageClass(String messageClass) {
    d.messageClass = messageClass;
    return this;
  }

  public AuditDetailBuilder resultCode(ProcessingResultCode resultCode) {
    d.resultCode = resultCode;
    return this;
  }

  public AuditDetailBuilder node(String node) {
    d.node = node;
    return this;
  }

  public AuditDetailBuilder component(String component) {
    d.component = component;
    return this;
  }

  /** The error the record is about: its code, message and exception class. */
  public AuditDetailBuilder error(ErrorCode code, String message, String exceptionClass) {
    // All three fields are always set together, so error(null, null, null) clears an error taken
    // over by from(), as refeed does.
    d.errorCode = code;
    d.errorMessage = message;
    d.exceptionClass = exceptionClass;
    return this;
  }

  public AuditDetailBuilder parentId(String parentId) {
    d.parentId = parentId;
    return this;
  }

  public AuditDetailBuilder ancestorId(String ancestorId) {
    d.ancestorId = ancestorId;
    return this;
  }

  public AuditDetailBuilder documentMode(String documentMode) {
    d.documentMode = documentMode;
    return this;
  }

  /** @return a new record with the values given so far */
  public AuditDetail build() {
    // The copy is taken before the date is defaulted, so the builder's own date stays null. For
    // example, two builds without date() made at times t1 and t2 give records dated t1 and t2, not
    // both t1.
    Detail res = d.copy();
    if (res.date == null) {
      res.date = new Date();
    }
    return res;
  }

  /** An audit record. */
  private static final class Detail implements AuditDetail, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * -1 means no store has given the record a number yet. from() does not carry a stored number
     * over.
     */
    private long sequenceId = -1;
    private Date date;
    private UUID clientId;
    private String id;
    private UUID correlationId;
    private ProcessingResultCode resultCode;
    private String messageClass;
    private String node;
    private String component;
    private ErrorCode errorCode;
    private String errorMessage;
    private String exceptionClass;
    private String parentId;
    private String ancestorId;
    private String documentMode;

    /**
     * The copy is field by field, so the copy and this record hold the same Date reference.
     */
    Detail copy() {
      Detail c = new Detail();
      c.sequenceId = sequenceId;
      c.date = date;
      c.clientId = clientId;
      c.id = id;
      c.correlationId = correlationId;
      c.resultCode = resultCode;
      c.messageClass = messageClass;
      c.node = node;
      c.component = component;
      c.errorCode = errorCode;
      c.errorMessage = errorMessage;
      c.exceptionClass = exceptionClass;
      c.parentId = parentId;
      c.ancestorId = ancestorId;
      c.documentMode = documentMode;
      return c;
    }

    @Override
    public long getSequenceId() {
      return sequenceId;
    }

    @Override
    public Date getDate() {
      return date;
    }

    @Override
    public UUID getClientId() {
      return clientId;
    }

    @Override
    public String getId() {
      return id;
    }

    @Override
    public UUID getCorrelationId() {
      return correlationId;
    }

    @Override
    public ProcessingResultCode getResultCode() {
      return resultCode;
    }

    @Override
    public String getMessageClass() {
      return messageClass;
    }

    @Override
    public String getNode() {
      return node;
    }

    @Override
    public String getComponent() {
      return component;
    }

    @Override
    public ErrorCode getErrorCode() {
      return errorCode;
    }

    @Override
    public String getErrorMessage() {
      return errorMessage;
    }

    @Override
    public String getExceptionClass() {
      return exceptionClass;
    }

    @Override
    public String getParentId() {
      return parentId;
    }

    @Override
    public String getAncestorId() {
      return ancestorId;
    }

    @Override
    public String getDocumentMode() {
      return documentMode;
    }

    @Override
    public String toString() {
      // The error part is left out only when both code and message are null. With code null and
      // message "x", it prints " error=null x". The sequence id, parent, ancestor, document mode
      // and exception class are not printed.
      return String.format("[%s %s %s id=%s corr=%s class=%s node=%s component=%s%s]", clientId, resultCode, date, id,
          correlationId, messageClass, node, component, errorCode == null && errorMessage == null ? ""
              : " error=" + errorCode + " " + errorMessage);
    }
  }
}
