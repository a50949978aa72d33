/*
 * Adapts any Stage to a PlatformComponent. setStage stores the stage together with a new
 * LifecycleHelper, and the startup, start, stop and all-started callbacks forward to that helper,
 * so setStage must come first. Messages reach the stage only when it is a
 * MessageHandlingWorkflowStage; otherwise handleMessage throws UnsupportedOperationException. CGI
 * requests go to the stage when it is a CgiRequestProcessor, and to the inherited conversion
 * otherwise.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.server.component.CgiRequestProcessor;
import com.bradato.sdk.server.component.MessageHandlingWorkflowStage;
import com.bradato.sdk.server.component.Stage;

/**
 * Wrapper for generic stages; passes messages and CGI requests through to
 * the stage when it supports them.
 */
public class GenericStageWrapper extends PlatformComponent implements StageWrapper<Stage> {

  private Stage stage;
  private LifecycleHelper helper;

  @Override
  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    if (stage instanceof MessageHandlingWorkflowStage) {
      // Whatever processMessage returns is the reply.
      return ((MessageHandlingWorkflowStage) stage).processMessage(msg);
    } else {
      throw new UnsupportedOperationException("Messages are not handled by " + stage);
    }
  }

  @Override
  public Stage getStage() {
    return stage;
  }

  @Override
  public void setStage(Stage stage) {
    this.stage = stage;
    this.helper = new LifecycleHelper(stage);
  }

  @Override
  public void afterAieStarted() throws BradatoException {
    this.helper.afterLocalNodeStartup();
  }

  @Override
  public void startComponent() throws BradatoException {
    // The platform component starts before the helper receives this wrapper.
    super.startComponent();
    this.helper.startComponent(this);
  }

  @Override
  public void stopComponent() throws BradatoException {
    // The helper is stopped first, then the platform component's own stop logic runs.
    helper.stopComponent();
    super.stopComponent();
  }

  @Override
  public void allLocalInstancesStarted() throws BradatoException {
    // Unlike start and stop, no inherited all-started logic is called here; only the helper is
    // notified.
    helper.allStarted();
  }

  @Override
  public PlatformMessage convertCgiRequest(CgiRequest cgi) throws BradatoException {
    if (stage instanceof CgiRequestProcessor) {
      CgiRequestProcessor crp = (CgiRequestProcessor)stage;
      return crp.handleCgiRequest(cgi);
    }
    return super.convertCgiRequest(cgi);
  }
}
