/*
 * Carries what a router needs about the message being handled: the originating platform message,
 * the component name, the group id when the message is grouped, and the client id. Failure
 * tracking and response merging use the processing result of the current thread's PlatformContext
 * rather than state kept here. These calls therefore only see results recorded on the same thread.
 */
package com.bradato.platform.engine.content;

import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.esb.GroupedMessage;
import com.bradato.sdk.esb.GroupedMessageId;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.esb.ProcessingResultCode;
import com.bradato.sdk.ingest.Backup;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;

import java.util.UUID;

/**
 * Context of a dispatcher action.
 */
public final class ContentRouterContext {
  private final PlatformMessage message;
  private final String componentName;
  private final GroupedMessageId groupId;
  private final UUID clientId;
  
  public ContentRouterContext(String componentName, PlatformMessage message)
  {
    this.message = message;
    this.componentName = componentName;
    // Null for messages that are not GroupedMessage instances.
    this.groupId = (message instanceof GroupedMessage) ? ((GroupedMessage)message).getGroupedMessageId() : null;
    // The message must be non-null; its client id is read here.
    this.clientId = message.getClientId();
  }
  

  /**
   * @return the commitLock
   */
  public boolean isCommitLock() {
    // True only for Backup messages.
    return message instanceof Backup;
  }

  
  public PlatformMessage getMessage() {
    return this.message;
  }

  

  /**
   * @return the component name
   */
  public String getComponentName() {
    return this.componentName;
  }


  public UUID getClientId() {
    return this.clientId;
  }
  
  /**
   * @return the groupId
   */
  public GroupedMessageId getGroupId() {
    return groupId;
  }
  
  public boolean failed() {
    // Scans message-level results, then document-level results, returning true at the first FAIL
    // code.
    for (ProcessingResult.MsgData md : PlatformContext.get().getProcessingResult().getMsgData()) {
      if (md.code == ProcessingResultCode.FAIL)
        return true;
    }
    for (ProcessingResult.DocData dd : PlatformContext.get().getProcessingResult().getDocData()) {
      if (dd.code == ProcessingResultCode.FAIL)
        return true;
    }
    return false;
  }

  public void fail(DocumentList msg, Exception e, boolean refeed) {
    // Every document in the list is marked failed with the same exception.
    for (IngestDocument doc : msg) {
      PlatformContext.get().getProcessingResult().fail(doc, e);
    }
  }



  public void handleResponse(ProcessingResult pr) {
    // Folds a downstream processing result into the current thread's result.
    PlatformContext.get().getProcessingResult().merge(pr);
  }
}
