package com.bradato.platform.transport.loadbalance;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.AbstractLocation;
import com.bradato.app.config.spring.MessageLifecycleStateAware;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.bus.transport.MayHangOnShutdown;
import com.bradato.bus.transport.MessageEmitter;
import com.bradato.bus.transport.SelfManagedTransport;
import com.bradato.platform.transport.MonitorableTransport;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.MessageDomainManager;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.MessageLifecycleState;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * A transport which will load balance messages sent over it over multiple endpoints. Each endpoint
 * gets its own thread which can be thought of as a tiny router which will send messages to that end point. If sending a message to
 * that endpoint fails, the thread will put the message back on the queue (at the back of the line) and wait a given amount of time
 * before retrying.
 * </p>
 * <p>
 * Use this transport if you want to load balance work over a particular endpoint. URLs are specified as follows:
 * </p>
 * 
 * <pre>
 * lb://[workflow/service_name]
 * </pre>
 * <p>
 * The name must correspond to a defined workflow or service name. The workflow or service name is turned into
 * a node transport URI for each node of the workflow's or service's node set.
 * </p>
 *
 * <P>
 * If a thread fails when attempting to deliver messages to an end point (such as a node going away), then the thread
 * will sleep for the error retry delay before taking messages again. In the meantime the thread is still registered with
 * the sender and any messages routed to the destination will be put on its queue. The next time the thread wakes up it
 * will grab a message from the queue and attempt to send.
 * </p>
 */
public class LoadBalancingTransport implements SelfManagedTransport<LoadBalancingSender, URI>, 
  RuntimeConfigurationAware, MonitorableTransport, MayHangOnShutdown, MessageLifecycleStateAware {

  /**
   * Implements the "lb" protocol; it can only send, and every receiver operation throws
   * UnsupportedOperationException.
   */
  public static final String PROTOCOL = "lb";

  // how long to wait when a load balanced transport fails to send a request to one of it's endpoints.
  private int errorRetryDelay = 60000;
  // capacity of the per-destination queue in which messages wait for the load balancing threads
  private int maxSizeOfTempQueue = 2;
  private final BradatoLogger log = BradatoLogger.getLogger(LoadBalancingTransport.class);
  private final Map<URI, LoadBalancingSender> senders = new ConcurrentHashMap<URI, LoadBalancingSender>();
  private volatile Configuration cfg = null;
  private volatile MessageLifecycleState msgLifecycle;

  /**
   * Ignored; the queue capacity comes from maxSizeOfTempQueue instead.
   */
  public void setDefaultQueueSize(int queueSize) {
    // no-op
  }

  @Override
  public URI createReceiver(URI uri) throws TransportException {
    throw new UnsupportedOperationException("Can not receive on a load balanced transport");
  }

  @Override
  public void prepareReceiver(URI receiver) throws TransportException {
    throw new UnsupportedOperationException("Can not receive on a load balanced transport");
  }

  @Override
  public void stopReceiver(URI receiver) throws TransportException {
    throw new UnsupportedOperationException("Can not receive on a load balanced transport");
  }

  public void shutdown() throws TransportException {
    for (Map.Entry<URI, LoadBalancingSender> entry : senders.entrySet()) {
      IOUtils.close(entry.getValue(), log, entry.getKey().toString());
    }
    // Clearing after closing means a later getSender builds new senders and threads rather than
    // reusing stopped ones.
    senders.clear();
  }

  @Override
  public PlatformMessage sendMessage(PlatformMessage msg, LoadBalancingSender sender) throws TransportException {
    try {
      return sender.send(msg);
    } catch (InterruptedException e) {
      throw new TransportException(TransportError.SEND_ERROR, e, "Interrupted sending message");
    }
  }

  @Override
  public void dispatchMessage(PlatformMessage msg, LoadBalancingSender sender) throws TransportException {
    try {
      // Checked on every dispatch against the current configuration, so a destination removed at
      // runtime fails immediately; cfg must already be set.
      if (cfg.getService(sender.getName()) == null && cfg.getWorkflow(sender.getName()) == null) {
        throw new IllegalArgumentException("Workflow or service [" + sender.getName() + "] does not exist");
      }
      sender.dispatchMessage(msg);
    } catch (InterruptedException e) {
      throw new TransportException(TransportError.SEND_ERROR, e, "Interrupted sending message");
    }
  }

  @Override
  public synchronized LoadBalancingSender createSender(URI uri, boolean synchronous) throws TransportException {
    if (senders.containsKey(uri)) {
      return senders.get(uri);
    }
    // get the workflow or service name out
    String parsed[] = MessageDomainManager.instance.parseUri(uri.getHost());
    String destName = parsed[1];
    String workflowName = destName;
    // For a dotted name such as "wf.stage", the part before the dot is checked as a workflow
    // first; if no workflow matches, the full name is looked up as a service.
    int dot = workflowName.indexOf('.');
    
    if (dot != -1) {
      workflowName = workflowName.substring(0, dot);
    }

    AbstractLocation loc = null;
    // Checking to see if the workflow is valid.
    if (cfg.getWorkflow(workflowName) != null) {
      destName = workflowName;
      loc = cfg.getDefaultedWorkflowLocation(workflowName);
    } else if (cfg.getService(destName) != null) {
      // It's a valid service, target nodes based on the service location.
      loc = cfg.getDefaultedServiceLocation(destName);
    }

    if (loc == null) {
      throw new TransportException(TransportError.ENDPOINT_DOES_NOT_EXIST, "%s is not a valid workflow or service name", destName);
    }
    // The node set and settings are read only here, so later changes to configuration, delay or
    // queue size apply only to senders created afterwards.
    LoadBalancingSender sender = new LoadBalancingSender(destName, uri.getHost(), loc.getNodeSet(), maxSizeOfTempQueue, errorRetryDelay, msgLifecycle);
    senders.put(uri, sender);
    return sender;
  }

  @Override
  public void stopSender(LoadBalancingSender sender) throws TransportException {
    // The closed sender is removed from the senders map, so a later getSender builds a new one.
    senders.values().remove(sender);
    IOUtils.close(sender, log, sender.getName());    
  }

  public String getProtocol() {
    return PROTOCOL;
  }

  @Override
  public LoadBalancingSender getSender(URI uri) throws TransportException {
    LoadBalancingSender sender = senders.get(uri);
    if (sender == null) {
      sender = createSender(uri, false);
    }
    return sender;
  }

  public void setMessageEmitter(MessageEmitter manager) {
  }

  @Override
  public void updateRuntimeConfiguration(Configuration newCfg) {
    this.cfg = newCfg;
  }

  public int getErrorRetryDelay() {
    return errorRetryDelay;
  }

  public void setErrorRetryDelay(int errorRetryDelay) {
    this.errorRetryDelay = errorRetryDelay;
  }
  
  /**
   * Return the size of temp queue
   * @return the size of temp queue
   */
  public int getMaxSizeOfTempQueue() {
    return maxSizeOfTempQueue;
  }

  /**
   * Set the size of temp queue
   * 
   * @param sizeOfTempQueue the size of temp queue
   */
  public void setMaxSizeOfTempQueue(int sizeOfTempQueue) {
    this.maxSizeOfTempQueue = sizeOfTempQueue;
  }

  @Override
  public Collection<URI> uris() {
    // This is a live view of the map, not a copy.
    return senders.keySet();
  }

  // Returns a copy of all messages that are currently in the send queues. 
  @Override
  public Collection<PlatformMessage> messages(URI uri) {
    LoadBalancingSender sender = senders.get(uri);
    if (sender == null) {
      // Returns null rather than an empty list for an unknown URI.
      return null;
    }
    ArrayList<PlatformMessage> res = new ArrayList<PlatformMessage>();
    for (Map.Entry<String, List<PlatformMessage>> entry : sender.getMessagesInQueue().entrySet()) {
      res.addAll(entry.getValue());
    }
    return res;
  }

  @Override
  public boolean clearMessagesThatHangOnShutdown(String threadName, String uri) {
    // Always reports success without clearing anything, because queued messages are dropped
    // through the safe shutdown checks in the sender and its threads.
    return true;
  }

  @Override
  public void updateMessagingLifecycleState(MessageLifecycleState newMsgLifecycle) {
    this.msgLifecycle = newMsgLifecycle;
  }

}
