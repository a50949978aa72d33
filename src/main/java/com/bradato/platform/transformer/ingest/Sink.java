/*
 * Ends the ingest pipeline by marking messages completed on the current processing result and
 * returning them in a MessageList for the message's client id. A NullMessage is neither marked nor
 * returned.
 */
package com.bradato.platform.transformer.ingest;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.messages.NullMessage;
import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;

/**
 *
 * The final piece in the pipeline that marks messages as completed so clients know processing is done
 */
@ComponentDescription(
  groups = "SYSTEM", 
  description = "Final destination for all ingest messages to indicate that message processing is finished for clients "
 )

public final class Sink extends AbstractDocumentTransformer {
  public Sink() {  }

  @Override
  public MessageList processBulkUpdate(BulkUpdate message) throws BradatoException {
    // Bulk updates take the same path as other non-document messages.
    return handleNonDocumentMessage(message);
  }
  
  @Override
  public MessageList handleNonDocumentMessage(IndexMessage msg) {
    
    if (msg instanceof NullMessage) {
      // Don't respond to null messages
      return null;
    } else {
      MessageList ml = new MessageList(msg.getClientId());
      PlatformContext.get().getProcessingResult().completed(msg);
      ml.add(msg);
      return ml;
    }
  }

  @Override
  public MessageList processDocumentList(DocumentList docs) throws BradatoException {
    MessageList ml = new MessageList(docs.getClientId());
    // Each document is marked completed on its own, but the list is added to the result as a
    // single entry; an empty list marks nothing and is still returned.
    for (IngestDocument doc : docs) {
      PlatformContext.get().getProcessingResult().completed(doc);
    }
    ml.add(docs);
    return ml;
  }
}
