/*
 * Gives an SDK stage a feedback handler backed by the current platform context's processing
 * result. Warnings, errors and debug notes are recorded there and, when a tagger exists, also
 * tagged on the document under the stage name. Each method looks up PlatformContext.get() at call
 * time, so a current context must be available whenever the stage reports. The two drop methods
 * and the ErrorCode-based warn and fail only touch the processing result and never tag.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.error.IndexWorkflowError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackHandler;

public class ProcessingFeedbackWrapper implements ProcessingFeedbackHandler {

  private final ProcessingFeedbackDocumentTagger tagger;
  private final String stageName;

  public ProcessingFeedbackWrapper(String stageName, ProcessingFeedbackDocumentTagger tagger) {
    this.stageName = stageName;
    this.tagger = tagger;
  }

  @Override
  public void warn(IngestDocument doc, Exception e, String message, Object... args) {

    PlatformContext.get().getProcessingResult().warn(doc, e, message, args);
    // A null tagger is allowed; then feedback goes only to the processing result.
    if (tagger != null) {
      tagger.tag(stageName, ProcessingFeedbackDocumentTagger.ProcessingResultLevel.WARN, doc, e, message, args);
    }

  }

  @Override
  public void error(IngestDocument doc, Exception e, String message, Object... args) {

    // Here the message is formatted before fail receives it, so "bad %s" with the argument "x"
    // becomes "bad x". The tagger still receives the raw message and arguments.
    PlatformContext.get().getProcessingResult().fail(doc, IndexWorkflowError.DOCUMENT_ERROR, e, String.format(message, args));
    if (tagger != null) {
      tagger.tag(stageName, ProcessingFeedbackDocumentTagger.ProcessingResultLevel.ERROR, doc, e, message, args);
    }
  }

  @Override
  public void debug(IngestDocument doc, String message, Object... args) {

    // Formatted as in error. The tag below carries a null exception, since debug takes none.
    PlatformContext.get().getProcessingResult().debug(doc, String.format(message, args));
    if (tagger != null) {
      tagger.tag(stageName, ProcessingFeedbackDocumentTagger.ProcessingResultLevel.DEBUG, doc, null, message, args);
    }

  }

  public void drop(IngestDocument doc) {
    // The cast picks the drop overload that takes a String reason, here null.
    PlatformContext.get().getProcessingResult().drop(doc, (String)null);
  }

  @Override
  public void drop(PlatformMessage message) {
    PlatformContext.get().getProcessingResult().drop(message);
  }

  public void warn(IngestDocument doc, ErrorCode code, Throwable e) {
    PlatformContext.get().getProcessingResult().warn(doc, code, e, null);
  }

  public void fail(IngestDocument doc, ErrorCode code, Throwable e) {
    PlatformContext.get().getProcessingResult().fail(doc, code, e);
  }

}
