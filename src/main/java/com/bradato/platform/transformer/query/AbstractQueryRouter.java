package com.bradato.platform.transformer.query;

import com.bradato.app.config.RoutingComponent;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.PlatformLevelProperty;
import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.search.QueryResponse;

/**
 * Base of the routers of query and response workflows. For each query response the subclass
 * names a branch of the workflow map; the response is then sent through that branch at once and
 * comes back to this router's default endpoint afterwards. Responses for which no branch is
 * named, and other messages, go on as usual.
 */
public abstract class AbstractQueryRouter extends PlatformComponent implements RoutingComponent {

  /**
   * Replaced as a whole by the setter; it is never copied or merged.
   */
  protected WorkflowQueueMap workflowMap = new WorkflowQueueMap();

  /**
   * @return the key of the workflow map branch the response takes, or null to let it go on as
   *         usual
   */
  protected abstract String getRoutingKey(QueryResponse response) throws BradatoException;

  @Override
  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    // Only query responses are routed; requests and all other messages go on unchanged.
    if (!(msg instanceof QueryResponse)) {
      return msg;
    }
    String key = getRoutingKey((QueryResponse) msg);
    // A key that the map does not hold falls back to the map's default queue. A null key sends the
    // response nowhere.
    WorkflowQueue branch = key == null ? null : workflowMap.get(key);
    if (key != null && branch == null) {
      branch = workflowMap.getDefaultWorkflowQueue();
    }
    if (branch != null) {
      // The default endpoint is prepended first and the branch is prepended in front of it, so the
      // branch runs first and the response then comes back here. Swapping the two prepends
      // reverses that order.
      if (getDefaultEndpoint() != null) {
        msg.getWorkflowQueue(true).prepend(getDefaultEndpoint());
      }
      msg.getWorkflowQueue(true).setRouteImmediately(true);
      msg.getWorkflowQueue().prepend(branch);
    }
    return msg;
  }

  public WorkflowQueueMap getWorkflowMap() {
    return workflowMap;
  }

  @PlatformLevelProperty
  public void setWorkflowMap(WorkflowQueueMap workflowMap) {
    this.workflowMap = workflowMap;
  }
}
