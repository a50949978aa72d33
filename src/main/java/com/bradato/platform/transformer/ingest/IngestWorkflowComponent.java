package com.bradato.platform.transformer.ingest;

import com.bradato.esb.audit.AuditUtils;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IndexMessage;

/**
 * Base of the components of ingest workflows. Index messages go to
 * {@link #handleWorkflowMessage(MessageContext, IndexMessage)}, other messages to
 * {@link #handleNonIndexMessage(MessageContext, PlatformMessage)}; afterwards the results the
 * component recorded for the message are audited.
 */
public abstract class IngestWorkflowComponent extends PlatformComponent {

  /**
   * False by default: only documents that had trouble are audited.
   */
  private boolean auditOkayResults = false;

  /**
   * Handles an index message (documents, bulk updates, commits, ...).
   *
   * @return the messages to pass on, or null to pass nothing on
   */
  protected abstract MessageList handleWorkflowMessage(MessageContext context, IndexMessage msg) throws BradatoException;

  /**
   * Handles a message that is not an index message; by default it is passed on unchanged.
   */
  protected PlatformMessage handleNonIndexMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    return msg;
  }

  /**
   * Sends the message to the handler for its kind.
   */
  protected PlatformMessage dispatchMessageForHandling(MessageContext context, PlatformMessage msg) throws BradatoException {
    // Any other message, including null, goes to handleNonIndexMessage.
    if (msg instanceof IndexMessage) {
      return handleWorkflowMessage(context, (IndexMessage) msg);
    }
    return handleNonIndexMessage(context, msg);
  }

  @Override
  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    // Audit runs after handling so it sees the results recorded during it. If handling throws,
    // nothing is audited.
    PlatformMessage res = dispatchMessageForHandling(context, msg);
    // The audit gets both the incoming message and what is passed on.
    AuditUtils.audit(msg, PlatformContext.get().getProcessingResult(), auditOkayResults, res);
    return res;
  }

  public boolean isAuditOkayResults() {
    return auditOkayResults;
  }

  /**
   * @param auditOkayResults true to audit the documents that passed without trouble as well
   */
  public void setAuditOkayResults(boolean auditOkayResults) {
    this.auditOkayResults = auditOkayResults;
  }
}
