/*
 * Lets an SDK response transformer run as a platform response transformer. Response info and
 * response documents are each passed to the matching stage method. CGI requests go to the stage
 * when it implements CgiRequestProcessor. setStage must come first, because it creates the
 * lifecycle helper that the startup, start, stop and all-started callbacks call.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.transformer.response.AbstractResponseTransformer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.server.component.CgiRequestProcessor;
import com.bradato.sdk.server.component.query.ResponseTransformer;

public class ResponseTransformerWrapper extends AbstractResponseTransformer implements StageWrapper<ResponseTransformer> {

  private ResponseTransformer stage;
  private LifecycleHelper helper;

  @Override
  public void processResponseInfo(QueryResponse info) throws BradatoException {
    // Response-level info reaches the stage separately from the document list below.
    stage.processResponseInfo(info);
  }

  @Override
  public void processResponseDocuments(QueryResponse info, SearchDocumentList documents) throws BradatoException {
    // The stage receives the response together with its document list.
    stage.processResponseDocuments(info, documents);
  }

  @Override
  public ResponseTransformer getStage() {
    return stage;
  }

  @Override
  public void setStage(ResponseTransformer stage) {
    this.stage = stage;
    // Until this runs, helper is null, so lifecycle callbacks must follow setStage.
    this.helper = new LifecycleHelper(stage);
  }

  @Override
  public void afterAieStarted() throws BradatoException {
    helper.afterLocalNodeStartup();
  }

  @Override
  public void startComponent() throws BradatoException {
    // The base starts first; then the stage gets this wrapper's names and feedback handler.
    super.startComponent();
    helper.startComponent(this);
  }

  @Override
  public void stopComponent() throws BradatoException {
    // Only the stage is stopped; the base stopComponent is not called here.
    helper.stopComponent();
  }

  @Override
  public void allLocalInstancesStarted() throws BradatoException {
    helper.allStarted();
  }

  /**
   * Ability to be called by pages.
   */
  @Override
  public PlatformMessage convertCgiRequest(CgiRequest cgi) throws BradatoException {
    // When the stage cannot handle CGI requests, the base conversion is used.
    if (stage instanceof CgiRequestProcessor) {
      CgiRequestProcessor crp = (CgiRequestProcessor)stage;
      return crp.handleCgiRequest(cgi);
    } else {
      return super.convertCgiRequest(cgi);
    }
  }

}
