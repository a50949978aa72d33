/*
 * Lets the platform's multi-output document transformer base run an SDK multi-output document
 * transformer. setStage must come first. It reads the stage class's mode annotation to configure
 * the base, and it creates the lifecycle helper that every lifecycle override uses. Documents are
 * passed to the stage, and any exception is tagged as an error and then rethrown. Bulk updates,
 * non-document messages, timeouts and CGI requests go to the stage when it implements the matching
 * optional interface; otherwise they go to the base.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.PlatformLevelProperty;
import com.bradato.platform.transformer.ingest.MultiOutputSingleDocumentTransformer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.DocumentOutputClient;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.CgiRequestProcessor;
import com.bradato.sdk.server.component.IndexMessageHandler;
import com.bradato.sdk.server.component.configuration.annotation.MultiOutputDocumentTransformerMode;
import com.bradato.sdk.server.component.ingest.ChildDocumentPostProcessor;
import com.bradato.sdk.server.component.ingest.HandlesDocumentTimeout;
import com.bradato.sdk.server.component.ingest.MultiOutputDocumentTransformer;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;

/**
 * A wrapper to provide additional functionality to assist adaptation of old server SDK implementations
 * into the platform.
 */
@SuppressWarnings("deprecation")
public class MultiOutputDocumentTransformerWrapper extends MultiOutputSingleDocumentTransformer implements StageWrapper<MultiOutputDocumentTransformer> {

  private MultiOutputDocumentTransformer stage = null;
  private LifecycleHelper helper;


  /**
   * Allow us to bridge this component into the platform.
   */
  @Override
  public void afterAieStarted() throws BradatoException {
    helper.afterLocalNodeStartup();
  }

  @Override
  public void setStage(MultiOutputDocumentTransformer stage) {
    this.stage = stage;
    // The annotation is read from the stage's runtime class, so the concrete transformer class
    // decides the mode.
    final MultiOutputDocumentTransformerMode mode = stage.getClass().getAnnotation(MultiOutputDocumentTransformerMode.class);
    // With no annotation, all three flags are true. With one, each flag comes from its own
    // annotation attribute.
    if (mode == null) {
      //set to what the transformer is defaulted to.
      super.setIncrementalOutputMode(true);
      super.setInheritParentStaticFields(true);
      super.setAuditChildDocuments(true);
    } else {
      super.setIncrementalOutputMode(mode.incremental());
      super.setInheritParentStaticFields(mode.inheritParentStaticFields());
      super.setAuditChildDocuments(mode.auditChildDocuments());
    }

    // Until this line runs, helper is null, so lifecycle callbacks must not arrive before
    // setStage.
    this.helper = new LifecycleHelper(stage);

  }

  @Override
  public MultiOutputDocumentTransformer getStage() {
    return stage;
  }


  @Override
  public void process(IngestDocument doc, DocumentOutputClient out) throws BradatoException {
    try {
      stage.process(doc, out);
    } catch (BradatoException | RuntimeException e) {
      // The document is tagged with this wrapper's qualified name at ERROR level. Only
      // BradatoException and RuntimeException are caught; Errors pass through untagged.
      getProcessingFeedbackDocumentTagger().tag(getQualifiedComponentName(), ProcessingFeedbackDocumentTagger.ProcessingResultLevel.ERROR, doc, e,
          "Uncaught exception processing document");
      // Rethrown unchanged, so the base still sees the failure after tagging.
      throw e;
    }
  }

  @Override
  protected void stopComponent() throws BradatoException {
    // The base stops first, then the stage, if it is Stoppable.
    super.stopComponent();
    this.helper.stopComponent();
  }

  @Override
  protected void startComponent() throws BradatoException {
    // The base starts before the helper gives the stage this wrapper's names and feedback handler.
    super.startComponent();
    this.helper.startComponent(this);
  }


  @Override
  public void allLocalInstancesStarted() throws BradatoException {
    helper.allStarted();
  }

  /**
   * This setter and the four below add only the PlatformLevelProperty annotation; each passes its
   * value straight to the base setter.
   */
  @Override
  @PlatformLevelProperty
  public void setDocumentBatchSize(int documentBatchSize) {super.setDocumentBatchSize(documentBatchSize);}


  @Override
  @PlatformLevelProperty
  public void setChildDocumentPostProcessor(ChildDocumentPostProcessor childDocumentPostProcessor) {super.setChildDocumentPostProcessor(childDocumentPostProcessor);
  }


  @Override
  @PlatformLevelProperty
  public void setDocumentTimeout(long value) {  super.setDocumentTimeout(value); }


  @Override
  @PlatformLevelProperty
  public void setDropDocumentOnException(boolean dropDocumentOnException) {super.setDropDocumentOnException(dropDocumentOnException);
  }


  @Override
  @PlatformLevelProperty
  public void setGenerateSystemEventOnDocumentTimeout(boolean generateSystemEventOnDocumentTimeout) {super.setGenerateSystemEventOnDocumentTimeout(generateSystemEventOnDocumentTimeout);
  }

  /**
   * Ability to be called by pages.
   */
  @Override
  public PlatformMessage convertCgiRequest(CgiRequest cgi) throws BradatoException {
    // Stages without CgiRequestProcessor fall back to the base conversion.
    if (stage instanceof CgiRequestProcessor) {
      CgiRequestProcessor crp = (CgiRequestProcessor)stage;
      return crp.handleCgiRequest(cgi);
    } else {
      return super.convertCgiRequest(cgi);
    }
  }


  /**
   * Lets a stage that handles index messages process bulk updates itself.
   */
  @Override
  public MessageList processBulkUpdate(BulkUpdate msg) throws BradatoException {

    // A stage that implements IndexMessageHandler takes the whole bulk update itself instead of
    // the base.
    if (stage instanceof IndexMessageHandler) {
      final IndexMessageHandler imh = (IndexMessageHandler)stage;
      imh.handleIndexMessage(msg);
      // The same message object comes back as the only element of a list keyed by its client id.
      return new MessageList(msg.getClientId(), new PlatformMessage[]{msg});
    } else {
      return super.processBulkUpdate(msg);
    }
  }


  @Override
  protected void handleDocumentTimeout(IngestDocument doc, long time, Exception e, boolean allowTimeout) {

    // The stage's hook runs first and does not receive allowTimeout.
    if (stage instanceof HandlesDocumentTimeout) {
      ((HandlesDocumentTimeout)stage).handleDocumentTimeout(doc, time, e);
    }
    // The base handling runs in every case, whether or not the stage handled the timeout.
    super.handleDocumentTimeout(doc, time, e, allowTimeout);
  }


  @Override
  public MessageList handleNonDocumentMessage(IndexMessage msg) throws BradatoException {
    // This matches processBulkUpdate: an IndexMessageHandler stage takes the message, which is
    // then returned as a one-element list.
    if (stage instanceof IndexMessageHandler) {
      final IndexMessageHandler imh = (IndexMessageHandler)stage;
      imh.handleIndexMessage(msg);
      return new MessageList(msg.getClientId(), new PlatformMessage[]{msg});
    } else {
      return super.handleNonDocumentMessage(msg);
    }

  }


}
