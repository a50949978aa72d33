package com.bradato.app.config.feature.serversdk;

import com.bradato.app.config.CycleDetector;
import com.bradato.app.config.RoutingComponent;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.PlatformLevelProperty;
import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.server.component.CgiRequestProcessor;
import com.bradato.sdk.server.component.routing.MessageRoutingComponent;

import java.util.Map;

/**
 * A wrapper to provide additional functionality to assist adaptation of old server SDK implementations
 * into the platform.
 */
public class MessageRoutingComponentWrapper extends PlatformComponent implements StageWrapper<MessageRoutingComponent>, RoutingComponent {

  private MessageRoutingComponent stage = null;
  private LifecycleHelper helper;

  /**
   * Allow us to bridge this component into the platform.
   */
  @Override
  public void afterAieStarted() throws BradatoException {
    helper.afterLocalNodeStartup();
  }


  @Override
  public void allLocalInstancesStarted() throws BradatoException {
    helper.allStarted();
  }

  @Override
  public void setStage(MessageRoutingComponent stage) {
    this.stage = stage;
    this.helper = new LifecycleHelper(stage);
  }


  @Override
  public MessageRoutingComponent getStage() {
    return stage;
  }

  /**
   * The platform stops first, then the stage.
   */
  @Override
  protected void stopComponent() throws BradatoException {
    super.stopComponent();
    this.helper.stopComponent();
  }


  @Override
  protected void startComponent() throws BradatoException {
    super.startComponent();
    this.helper.startComponent(this);
  }

  /**
   * The main routing method
   */
  @Override
  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage query) throws BradatoException {

    // A null routing key selects the default workflow queue. A key that has no entry also falls
    // back to the default, and throws only when no default exists.
    WorkflowQueue wfq = workflowMap == null ? null : getWorkflowQueue(stage.getRoutingKey(query), workflowMap);

    // Prepending puts the default endpoint first and the routed queue in front of it, so the
    // message reaches the routed queue and then returns to the endpoint.
    if (wfq != null) {
      if (getDefaultEndpoint() != null) {
        //setup the default return endpoint
        query.getWorkflowQueue(true).prepend(getDefaultEndpoint());
      }
      // The queue is created if missing before routing is flagged immediate; the next line may
      // then call the no-argument getter.
      query.getWorkflowQueue(true).setRouteImmediately(true);
      query.getWorkflowQueue().prepend(wfq);

    } else if (workflowMap != null && workflowMap.getDefaultBranch() != null) {
      //no workflow queue found and the default branch is not null
      if (getDefaultEndpoint() != null) {
        //setup the default return endpoint
        query.getWorkflowQueue(true).prepend(getDefaultEndpoint());
      }
      query.getWorkflowQueue(true).setRouteImmediately(true);
      query.getWorkflowQueue().prepend(workflowMap.getDefaultBranch());
    }

    return query;
  }


  /**
   * Looks up the workflow queue for a routing key, falling back to the default workflow queue.
   */
  protected static WorkflowQueue getWorkflowQueue(String ret, WorkflowQueueMap workflowMap) {
    // workflowMap must not be null here, or this throws NullPointerException.
    if (ret == null) {return workflowMap.getDefaultWorkflowQueue();}
    WorkflowQueue wfq = workflowMap.get(ret);
    if (wfq == null) {
      wfq  = workflowMap.getDefaultWorkflowQueue();
      // Example: with the key "x", no entry and no default queue, this throws and lists the map's
      // keys.
      if (wfq == null) {throw new IllegalArgumentException("Routing key " + ret + " not found in workflow queue map keyset: " + workflowMap.keySet());}
    }
    return wfq;
  }

  ///////////////////////////////////////////////
  //ugly adaptations below here:

  private WorkflowQueueMap workflowMap;

  public WorkflowQueueMap getWorkflowMap() {
    return workflowMap;
  }

  @PlatformLevelProperty
  public void setWorkflowMap(WorkflowQueueMap workflowMap) {
    this.workflowMap = workflowMap;
  }




  /**
   * Accepts a cycle detector from the configuration; it is ignored.
   */
  @SuppressWarnings("unused")
  public void setCycleDetector(CycleDetector cycleDetector) { /* ignore */ }


  /**
   * Ability to be called by pages.
   */
  @Override
  public PlatformMessage convertCgiRequest(CgiRequest cgi) throws BradatoException {
    if (stage instanceof CgiRequestProcessor) {
      CgiRequestProcessor crp = (CgiRequestProcessor)stage;
      return crp.handleCgiRequest(cgi);
    } else {
      return super.convertCgiRequest(cgi);
    }
  }

  /**
   * The routing map properties are accepted but not stored; the getters always return null.
   */
  public Map<String, String> getRoutingMap() {return null;}

  /**
   * Ugly adaptation of routing map
   */
  @PlatformLevelProperty
  public void setRoutingMap(Map<String, String> simpleWorkflowMap) {}

  public String getRoutingMapElse() {return null;}

  /**
   * ugly adaption of routing map else.
   */
  @PlatformLevelProperty
  public void setRoutingMapElse(String simpleWorkflowMapElse) {}
}
