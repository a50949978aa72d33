/*
 * Runs messages through a named subflow's components in the calling thread where it can. Once all
 * local instances have started, updateStaticData resolves the subflow and caches four arrays
 * indexed by component: an abort flag, the seda component, a receiver worker and an avm URI.
 * handleMessage records history and then calls internalHandleMessage, which checks static and live
 * abort conditions before each component and runs that component's worker inline. When a component
 * cannot be run inline, prepareMessage rewrites the message's workflow queue so that normal
 * routing resumes at that component. Until the cached data is ready, and for synchronous contexts,
 * the message is simply routed into the subflow.
 */
package com.bradato.mule;

import com.bradato.app.Bradato;
import com.bradato.app.config.Component;
import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.NumInstancesAware;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Distribute;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.mule.avm.AieReceiverWorker;
import com.bradato.platform.EsbMessageUtils;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.transformer.Transformer;
import com.bradato.platform.transport.AVMQueue;
import com.bradato.platform.transport.AVMTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.service.Platform;
import com.bradato.transport.ClientTransportRegistry;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageUtils;

import java.net.URI;
import java.util.ArrayList;

import org.mule.umo.UMOException;

/**
 * Sends messages through the components of a subflow synchronously, falling back to regular
 * routing into the subflow whenever a component cannot be called in the current thread.
 */
@ComponentDescription(
        groups = "SYSTEM",
        description = "Sends messages through subflows")
@ConfigurationOptionInfo(
        groups = {@ConfigurationOptionInfo.Group(
                path = "Platform Component",
                propertyNames = {CallSubflowSynchronously.SUBFLOW_PROP})
        })
public class CallSubflowSynchronously extends PlatformComponent implements Transformer, PlatformComponent.AllStarted,
        RuntimeConfigurationAware, NumInstancesAware {

  public static final String SUBFLOW_PROP = "subflow";

  private String subflow = null;

  private Workflow workflow;
  
  private BradatoLogger mlog;

  // Indexed like the workflow's references: true where setup found that the component can never be
  // run inline.
  protected boolean[] requiresAbort;
  private AieSedaComponent[] seda;
  private URI[] componentUris;
  private URI workflowUri;
  // Volatile and set last in updateStaticData; until it is true, every message takes the plain
  // routing path.
  private volatile boolean staticDataUpdated = false;
  private Configuration runtimeCfg;
  
  // Compared with each component's max active count: any component with fewer instances than this
  // is marked to abort.
  private int numInstances;

  // Null wherever setup found pooling disabled, too few instances or a Distribute component;
  // requiresAbort is set at each of those indexes, so the loop never calls them.
  private AieReceiverWorker<?>[] workers;


  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    EsbMessageUtils.updateMessageHistory(msg, Platform.instance.getNodeName(), getQualifiedComponentName(), -1);
    PlatformMessage res = this.internalHandleMessage(context, msg);
    // The flag is put on the returned message, which may be the response MessageList rather than
    // the input.
    res.getMetadata().put("bradato.lifecycle.adapter.history.already.added", "");
    return res;
  }

  /*
   * Runs the message through the subflow's components in this thread for as long as each
   * component allows it; otherwise the message is routed into the subflow as usual.
   */
  private synchronized PlatformMessage internalHandleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    // Synchronous contexts and calls made before setup skip the inline path and fall through to
    // the routing at the bottom.
    if(staticDataUpdated && !context.isSynchronous()) {
      if(workflow==null) {
        // subflow not found: pass the message on unchanged
        return msg;
      }
      
      // Gathers every message that leaves the inline path; once any component has run, this list
      // is what the caller receives.
      MessageList resp = new MessageList(msg.getClientId());
      // One-slot holder that responseIndicatesNeedToAbort fills with the single message to carry
      // forward.
      PlatformMessage[] nextMsg = new PlatformMessage[1];
      
      if(this.getDefaultEndpoint()!=null) {
        // The default endpoint goes at the front of the queue so that a message leaving the loop
        // early can still come back to it; prepareMessage later strips it or puts it back.
        msg.getWorkflowQueue(true).prepend(this.getDefaultEndpoint());
      }

      ArrayList<ConfigurationReference> references = this.workflow.getReferences();

      // Walks the components in reference order, and msg is replaced by each component's output so
      // the next component sees it.
      for(int i=0; i<this.requiresAbort.length; i++) {
        String componentName = references.get(i).getName();
        String fullComponentName = this.workflow.getName() + '.' + componentName;
        if(this.requiresAbort[i]) {
          if (mlog.isTraceEnabled()) {
            mlog.debug("aborting sync subflow for msg: %s, prior to %s, reason: static", msg.getMessageId(), componentName);
          }
          return abortSyncSubflow(msg, resp, i);
        }
        
        // Aborts before any component the message has already visited, so a cycle falls back to
        // normal routing.
        if(MessageUtils.hasVisitedComponent(msg, fullComponentName)) {
          if (mlog.isTraceEnabled()) {
            mlog.debug("aborting sync subflow for msg: %s, prior to %s, reason: cycle", msg.getMessageId(), componentName);
          }
          return abortSyncSubflow(msg, resp, i);
        }

        // dynamic checks: may have paused or have forced messages
        if(this.seda[i].isPaused()) {
          if (mlog.isTraceEnabled()) {
            mlog.debug("aborting sync subflow for msg: %s, prior to %s, reason: component is paused",
                    msg.getMessageId(), componentName);
          }
          return abortSyncSubflow(msg, resp, i);
        }
        
        // Forced messages on the component's queue, or for the first component on the subflow's
        // own queue, cause an abort, so this message goes behind them instead of being run ahead
        // of them.
        if(destQueueHasForcedMessages(i)) {
          if (mlog.isTraceEnabled()) {
            mlog.debug("aborting sync subflow for msg: %s, prior to %s, reason: component has forced messages",
                    msg.getMessageId(), componentName);
          }
          return abortSyncSubflow(msg, resp, i);
        }
        
        PlatformMessage res = this.workers[i].routeMessage(msg, false);

        // A null result means the component produced nothing, so the responses collected so far
        // are returned as they are.
        if(res==null) {
          return resp;
        }
        nextMsg[0] = null;
        if(this.responseIndicatesNeedToAbort(res, nextMsg)) {
          if(mlog.isTraceEnabled()) {
            mlog.trace("  aborted after %s", references.get(i).getName());
          }
          // Resumes at i+1 because component i has already processed res.
          return abortSyncSubflow(res, resp, i+1);
        }
        // An empty list leaves nothing to carry forward, so it is treated like a consumed message.
        if(nextMsg[0]==null) {
          return resp;
        }
        msg = nextMsg[0];
        
      }
      // at end of flow
      this.prepareMessage(resp, msg, -1);
      // Index -1 makes prepareMessage only add each message and strip a leading default endpoint,
      // without queueing another component.
      return resp;
    }
    
    // Fallback: a queue of [x] becomes [subflow, default endpoint, x] and is flagged to route
    // immediately.
    String next = getDefaultEndpoint();
    if (next != null) {
      // come back to the default endpoint after the subflow
      msg.getWorkflowQueue(true).prepend(next);
    }
    msg.getWorkflowQueue(true).setRouteImmediately(true);
    msg.getWorkflowQueue(true).prepend(this.subflow);
    return msg;
  }
  
  private boolean destQueueHasForcedMessages(int idx) {
    // Without an avm client transport there is nothing to inspect, and the answer is false.
    final AVMTransport transport = (AVMTransport) ClientTransportRegistry.getClientTransport("avm");
    if (transport != null) {
      AVMQueue q = null;
      if (this.componentUris[idx] != null) {
        q = transport.getSender(this.componentUris[idx]);
      }
      if (q != null && q.getForcedSize() > 0L) {
        return true;
      }
      // For the first component only, the subflow's own avm queue counts as well.
      if (idx == 0 && this.workflowUri != null) {
        q = transport.getSender(this.workflowUri);
        if (q != null && q.getForcedSize() > 0L) {
          return true;
        }
      }
    }
    return false;
  }


  // allow for just 1, no more
  private boolean responseIndicatesNeedToAbort(PlatformMessage msg, PlatformMessage[] nextMsg) {
    // Flattens nested lists recursively. The first plain message found goes into nextMsg[0]; a
    // second one, or any message flagged to route immediately, returns true. For example, a list
    // of two plain messages stores the first and aborts on the second.
    if(msg instanceof MessageList) {
      MessageList ml = (MessageList) msg;
      for(PlatformMessage pm: ml) {
        if(this.responseIndicatesNeedToAbort(pm, nextMsg)) {
          return true;
        }
      }
    } else {
      if(nextMsg[0]!=null) {
        if(mlog.isTraceEnabled()) {
          mlog.trace("sync subflow abort required, component returned multiple messages, 1st msg: %s",
            nextMsg[0].getMessageId());
        }
        return true;
      } else if(msg.getWorkflowQueue()!=null && msg.getWorkflowQueue().isRouteImmediately()) {
        if(mlog.isTraceEnabled()) {
          mlog.trace("sync subflow abort required, component wants to re-route message immediately, msg: %s",
            msg.getMessageId());
        }
        return true;
      }
      nextMsg[0] = msg;
    }
    return false;
  }

  
  // Returns resp after queueing msg to continue at component nextComponentIdx through normal
  // routing.
  private PlatformMessage abortSyncSubflow(PlatformMessage msg, MessageList resp, int nextComponentIdx) {
    prepareMessage(resp, msg, nextComponentIdx);
    return resp;
  }
  
  // Recurses into lists, so each plain message is added to resp and has its own queue adjusted.
  private void prepareMessage(MessageList resp, PlatformMessage msg, int nextComponentIdx) {
    if(msg instanceof MessageList) {
      for(PlatformMessage sm: (MessageList)msg) {
        prepareMessage(resp, sm, nextComponentIdx);
      }
    } else {
      resp.add(msg);
      // if immediately headed to next component, then need to leave it there
      WorkflowQueue wfq = msg.getWorkflowQueue();
      String defaultNext = this.getDefaultEndpoint();
      // if for some reason it is first, it must get there eventually
      if(defaultNext!=null && wfq!=null && defaultNext.equals(wfq.getFirst())) {
        // A leading default endpoint is removed here and is put back below only when the message
        // still has a component of the subflow ahead of it.
        wfq.removeFirst();
      }
      // Only a valid component index on a message not already flagged to route immediately gets a
      // new route; -1, or an index past the last component after an abort there, skips this.
      if(nextComponentIdx >=0 && nextComponentIdx<this.workflow.getReferences().size() 
          && (wfq==null || wfq.isRouteImmediately()==false)) {
        ConfigurationReference ref = this.workflow.getReferences().get(nextComponentIdx);
        // first, always make sure that message will get back to call-subflow-sync after this point, to ensure continuity.
        if(defaultNext!=null && (wfq==null || !this.contains(wfq, defaultNext))) {
          msg.getWorkflowQueue(true).prepend(defaultNext);
        }
        // however, do not break up an already formed chain by placing a new component just after this one
        String nextDest = this.workflow.getQualifiedName(ref);
        
        // When the queue already holds the next component, it is left where it is and routing is
        // forced only if it sits at the front.
        if(wfq!=null && this.contains(wfq, nextDest)) {
          // must re-route immediately if next thing on list is just further down the line
          if(wfq.getFirst()!=null && isAvmOrNodeTransportMatch(wfq.getFirst(), nextDest)) {
            msg.getWorkflowQueue(true).setRouteImmediately(true);
          }
        } else {
          // Otherwise the queue becomes [next component, default endpoint, rest], flagged to route
          // immediately.
          msg.getWorkflowQueue(true).setRouteImmediately(true);          
          msg.getWorkflowQueue(true).prepend(nextDest);
        }
        
      }
    }
  }
  
  private boolean contains(WorkflowQueue wfq, String uri) {
    for(String tmp: wfq) {
      if(isAvmOrNodeTransportMatch(tmp, uri)) {
        return true;
      }
    }
    return false;
  }
  
  private boolean isAvmOrNodeTransportMatch(String uri1, String uri2) {
    return isUriMatch(uri1, uri2, "node") || isUriMatch(uri1, uri2, "avm");
  }
  
  private boolean isUriMatch(String first, String second, String protocol) {
    return first.equals(second) || (protocol+"://"+first).equals(second) || (protocol+"://"+second).equals(first);
  }
  
  @Override
  protected void startComponent() throws BradatoException {
    // Messages on the inline path write to this logger, so they depend on start having run first.
    this.mlog = MessageUtils.getMessageLogger(null, this.getQualifiedComponentName());
  }

  @ConfigurationOption(
          displayName = "Subflow"
  )
  public String getSubflow() {
    return subflow;
  }

  public void setSubflow(String subflow) {
    this.subflow = subflow;
  }

  public void allLocalInstancesStarted() throws BradatoException {
    this.updateStaticData(); // just do the same thing for updating runtime config data and workflow-started
  }

  // Runs once all local instances have started, and again on each later configuration change. A
  // missing subflow still marks the data as ready, so those messages are passed on unchanged.
  private synchronized void updateStaticData() throws BradatoException {
    this.workflow = this.runtimeCfg.getWorkflow(this.subflow);

    if(this.workflow==null) {
      this.staticDataUpdated = true;
      return;
    }
    
    // All four arrays are rebuilt at the size of the reference list, so an index i means the same
    // component in each of them.
    this.requiresAbort = new boolean[workflow.getReferences().size()];
    this.seda = new AieSedaComponent[this.requiresAbort.length];
    this.workers = new AieReceiverWorker[this.requiresAbort.length];
    this.componentUris = new URI[this.requiresAbort.length];
    this.workflowUri = URI.create("avm://"+workflow.getName());
    for(int i=0; i<this.requiresAbort.length; i++) {
      this.requiresAbort[i] = false;
      
      this.seda[i] = Bradato.getInstance().getSedaComponent(workflow.getName(), workflow.getReferences().get(i).getName());
      this.componentUris[i] = URI.create("avm://"+workflow.getQualifiedName(workflow.getReferences().get(i)));
      
      // reasons to abort the synchronous subflow at a component:
      // pooling disabled, fewer instances than this component, a non-vm output, or a distributing component
      if(this.seda[i].getProxyPool()==null) {
        this.requiresAbort[i] = true;
        log.debug("sync subflow will abort at component %s, because pooling is disabled", this.seda[i].getName());
      } else {
        PlatformComponent pc;
        Component pcConfig;
        try {
          // Any UMOException raised while fetching the instance or its template is wrapped and
          // thrown out of the rebuild.
          pc = (PlatformComponent) this.seda[i].getInstance();
          pcConfig = this.runtimeCfg.getComponentPalette().getTemplate(pc.getComponentName());
        } catch (UMOException e) {
          throw new BradatoException(PlatformError.MULE_EXCEPTION, e,
            "exception getting instance of seda component");
        }

        // For example, with 4 instances of this component and a target whose max active is 2, 2 <
        // 4, so messages stop before that target.
        if(this.seda[i].getMaxActive() < this.numInstances) {
          this.requiresAbort[i] = true;
          log.debug("sync subflow will abort at component %s, because it has less instances (%d < %d)", this.seda[i].getName(), 
              this.seda[i].getMaxActive(), this.numInstances);
        } else {
          String outputUri = pcConfig.getOutputUri();
          // A non-default output transport sets the flag, but the worker is still built below
          // unless the component is a Distribute.
          if(outputUri!=null && !MessageUtils.usesDefaultTransport(outputUri)) {
            this.requiresAbort[i] = true;
            log.debug("sync subflow will abort at component %s, because it has a non-vm output: %s", 
              this.seda[i].getName(), outputUri);
          }
          
          // Tests the runtime class, so subclasses of Distribute abort as well.
          if(Distribute.class.isAssignableFrom(pc.getClass())) {
            this.requiresAbort[i] = true;
            log.debug("sync subflow will abort at component %s, because it sends data via non-vm outputs.", 
              this.seda[i].getName());
          } else {
            this.workers[i] = new AieReceiverWorker<>(this.seda[i], "sync-subflow", false);
          }
        }

      }
    }
    // Set last, after all arrays are filled; internalHandleMessage holds the same lock while it
    // reads them.
    this.staticDataUpdated = true;
  }


  @Override
  public void updateRuntimeConfiguration(Configuration cfg) {
    this.runtimeCfg = cfg;
    // Before the first full setup, only the configuration is stored, and allLocalInstancesStarted
    // builds the data later.
    if(this.staticDataUpdated) {
      try {
        this.updateStaticData();
      } catch (BradatoException e) {
        // Rethrown unchecked because this method declares no checked exceptions.
        throw new BradatoRuntimeException(e);
      }
    }
  }


  public void setNumInstances(int n) {
    this.numInstances = n;
  }

}
