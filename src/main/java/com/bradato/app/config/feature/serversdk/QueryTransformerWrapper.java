/*
 * Lets an SDK query transformer run as a platform query transformer. Each query goes to the stage,
 * and the stage's feedback list is returned. CGI requests go to the stage when it implements
 * CgiRequestProcessor and to the base otherwise. setStage must run before any lifecycle callback,
 * since it creates the helper those callbacks use.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.transformer.query.AbstractQueryTransformer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.server.component.CgiRequestProcessor;
import com.bradato.sdk.server.component.query.QueryTransformer;

import java.util.List;

public class QueryTransformerWrapper extends AbstractQueryTransformer implements StageWrapper<QueryTransformer> {

  private QueryTransformer stage;
  private LifecycleHelper helper;


  @Override
  public List<QueryFeedback> processQuery(QueryRequest query) throws BradatoException {
    // Whatever list the stage returns, including null, is handed back unchanged.
    return stage.processQuery(query);
  }

  @Override
  public QueryTransformer getStage() {
    return stage;
  }

  @Override
  public void setStage(QueryTransformer stage) {
    this.stage = stage;
    this.helper = new LifecycleHelper(stage);
  }

  @Override
  public void afterAieStarted() throws BradatoException {
    helper.afterLocalNodeStartup();
  }

  @Override
  public void startComponent() throws BradatoException {
    // The base starts before the stage receives this wrapper's names and feedback handler.
    super.startComponent();
    helper.startComponent(this);
  }

  @Override
  public void stopComponent() throws BradatoException {
    // Only the stage is stopped here; the base stopComponent is not called.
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
    // A stage without CgiRequestProcessor leaves the conversion to the base.
    if (stage instanceof CgiRequestProcessor) {
      CgiRequestProcessor crp = (CgiRequestProcessor)stage;
      return crp.handleCgiRequest(cgi);
    } else {
      return super.convertCgiRequest(cgi);
    }
  }

}
