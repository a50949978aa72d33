package com.bradato.platform;

import com.bradato.app.Bradato;
import com.bradato.app.config.feature.serversdk.DefaultProcessingFeedbackDocumentTagger;
import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.server.component.Stage;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;
import com.bradato.service.Platform;
import com.bradato.sysstate.SystemState;
import com.bradato.sysstate.SystemStateMonitor;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.mule.umo.UMOEventContext;
import org.mule.umo.UMOException;
import org.mule.umo.lifecycle.Callable;
import org.mule.umo.lifecycle.LifecycleException;
import org.mule.umo.lifecycle.Startable;
import org.mule.umo.lifecycle.Stoppable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the components that run inside a workflow stage. The bus hands each message to
 * {@link #handleMessage(MessageContext, PlatformMessage)}; what the method returns goes on to the
 * next stage. Subclasses hook into the lifecycle through {@link #startComponent()} and
 * {@link #stopComponent()}.
 */
public abstract class PlatformComponent implements Stage, Callable, Startable, Stoppable {

  /**
   * Metadata key a component sets on its result when it has already written its own entry in the
   * message history, so that the platform does not add a second one.
   */
  public static final String HISTORY_ALREADY_ADDED = "bradato.lifecycle.adapter.history.already.added";

  /**
   * Property of the bus message telling whether the sender waits for the final reply. When it is
   * absent the delivery itself decides.
   */
  public static final String SYNCHRONOUS_PROPERTY = "bradato.synchronous";

  /**
   * Components that must be told once every local instance of every component has started.
   */
  public interface AllStarted {
    void allLocalInstancesStarted() throws BradatoException;
  }

  /**
   * Components that can finish or hand off their work before the node shuts down.
   */
  public interface SupportsSafeShutdown {
    /** Stops taking new work and returns once the work in hand is done. */
    void shutdownSafely();
  }

  /**
   * Named after the runtime class, so each subclass logs under its own name.
   */
  protected final BradatoLogger log = BradatoLogger.getLogger(getClass());
  /** Logger of the messages passing through this component, named after it. */
  protected BradatoLogger messageLog = BradatoLogger.getLogger(getClass());

  private String componentName;
  private String qualifiedComponentName;
  private String defaultEndpoint;
  private String sinkEndpoint;
  private List<String> inputEndpoints = Collections.emptyList();
  private String baseDataDirectory;
  private boolean enabled = true;
  /**
   * Volatile so that isStarted, which does not take the lock, sees the latest value.
   */
  private volatile boolean started = false;
  private ProcessingFeedbackDocumentTagger processingFeedbackDocumentTagger = new DefaultProcessingFeedbackDocumentTagger();

  /**
   * Handles one message.
   *
   * @param context how the message was delivered
   * @param msg the message
   * @return the message, messages or reply to pass on, or null to pass nothing on
   */
  protected abstract PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException;

  /**
   * Called once, when the component starts and before it gets any message.
   */
  protected void startComponent() throws BradatoException {
    log.debug("Starting component %s", qualifiedComponentName);
  }

  /**
   * Called once, when the component stops.
   */
  protected void stopComponent() throws BradatoException {
    log.debug("Stopping component %s", qualifiedComponentName);
  }

  /**
   * Turns a request sent through the CGI interface into the message this component handles. By
   * default the request itself is handled.
   *
   * @return the message to handle, or null to handle nothing
   */
  protected PlatformMessage convertCgiRequest(CgiRequest cgi) throws BradatoException {
    return cgi;
  }

  // -------------------------------------------------------------------------------------------
  // lifecycle, called by the bus

  @Override
  public synchronized void start() throws UMOException {
    // Repeated starts do nothing; start and stop are synchronized, so they never interleave.
    if (started) {
      return;
    }
    // Without a qualified name, messageLog stays the logger named after the class.
    if (qualifiedComponentName != null) {
      messageLog = MessageUtils.getMessageLogger(null, qualifiedComponentName);
    }
    try {
      startComponent();
    } catch (BradatoException e) {
      throw new LifecycleException(e, this);
    }
    // Set only after startComponent succeeds, so a failed start can be tried again and a stop
    // after it does nothing.
    started = true;
  }

  @Override
  public synchronized void stop() throws UMOException {
    if (!started) {
      return;
    }
    // Cleared before stopComponent runs, so a stop that throws still counts as stopped and is not
    // run again.
    started = false;
    try {
      stopComponent();
    } catch (BradatoException e) {
      throw new LifecycleException(e, this);
    }
  }

  public boolean isStarted() {
    return started;
  }

  /**
   * Entry point of the bus: handles the message carried by the event. When the sender waits for
   * the final reply, the result is sent on to its next destinations and their reply returned.
   */
  @Override
  public Object onCall(UMOEventContext eventContext) throws Exception {
    Object payload = eventContext.getMessage().getPayload();
    if (!(payload instanceof PlatformMessage)) {
      throw new BradatoException(PlatformError.CODE_ERROR, "Component %s received a %s instead of a platform message",
          qualifiedComponentName, payload == null ? "null" : payload.getClass().getName());
    }
    // The property overrides the delivery's own flag. The delivery's flag applies only when the
    // property is absent.
    boolean synchronous = eventContext.getMessage().getBooleanProperty(SYNCHRONOUS_PROPERTY, eventContext.isSynchronous());
    PlatformMessage res = processMessage((PlatformMessage) payload, synchronous);
    // Otherwise the result is returned to the bus to pass on.
    if (synchronous) {
      res = sendOnSynchronously(res);
    }
    return res;
  }

  /**
   * Runs one message through the component: converts CGI requests, skips the work when the
   * component is disabled, keeps the thread's platform context and the system state up to date,
   * and records the component in the history of what it returns.
   *
   * @param synchronous true if the sender waits for the final reply
   * @return what the component passes on
   */
  public PlatformMessage processMessage(PlatformMessage msg, boolean synchronous) throws BradatoException {
    // Conversion happens even when the component is disabled, so a disabled component passes on
    // the converted message. A null conversion drops it.
    if (msg instanceof CgiRequest) {
      msg = convertCgiRequest((CgiRequest) msg);
      if (msg == null) {
        return null;
      }
    }
    // A disabled component sets no context, raises no system state event and adds no history
    // entry.
    if (!enabled) {
      return msg;
    }
    PlatformContext ctx = PlatformContext.get();
    // The outer context and result are kept so that processing nested on the same thread gets them
    // back afterwards.
    MessageContext oldContext = ctx.getMessageContext();
    ProcessingResult oldResult = ctx.getProcessingResult();
    MessageContext context = new MessageContext(this, synchronous);
    ctx.setMessageContext(context);
    // From here on msg must not be null.
    ctx.setProcessingResult(new ProcessingResult(msg.getClientId(), qualifiedComponentName));
    SystemStateMonitor monitor = SystemState.instance();
    monitor.startEvent(SystemStateMonitor.ComponentEvent.InstanceProcessingMessage, msg, qualifiedComponentName, null);
    long start = System.currentTimeMillis();
    PlatformMessage res;
    try {
      res = handleMessage(context, msg);
    } finally {
      monitor.stopEvent(SystemStateMonitor.ComponentEvent.InstanceProcessingMessage);
      ctx.setMessageContext(oldContext);
      ctx.setProcessingResult(oldResult);
    }
    if (res != null) {
      // Removing the marker both tests it and keeps it from travelling on and suppressing the next
      // stage's entry.
      if (res.getMetadata().remove(HISTORY_ALREADY_ADDED) == null) {
        // Time spent from just before handleMessage, e.g. started at 1000 and now 1250 gives 250
        // ms.
        EsbMessageUtils.updateMessageHistory(res, Platform.instance.getNodeName(), qualifiedComponentName,
            System.currentTimeMillis() - start);
      }
    }
    return res;
  }

  /**
   * Sends each message of a result on to its next destination, waiting for each reply.
   *
   * @return the replies, or the messages that have nowhere further to go
   */
  protected PlatformMessage sendOnSynchronously(PlatformMessage res) throws BradatoException {
    if (res == null) {
      return null;
    }
    if (res instanceof MessageList) {
      MessageList in = (MessageList) res;
      // The reply list keeps the client id of the incoming list.
      MessageList out = new MessageList(in.getClientId());
      for (PlatformMessage m : in) {
        PlatformMessage reply = sendOnSynchronously(m);
        // Messages whose reply is null leave nothing in the result.
        if (reply != null) {
          out.add(reply);
        }
      }
      // A single reply is returned on its own rather than in a list. E.g. three messages with two
      // null replies give just the third reply. No replies give an empty list.
      return out.size() == 1 ? out.get(0) : out;
    }
    // A reply goes back to the sender: the message does not go on to the sink from here.
    String next = nextDestination(res, defaultEndpoint);
    // With nowhere further to go, the message itself is the reply.
    if (next == null) {
      return res;
    }
    return MessageUtils.send(res, next);
  }

  /**
   * @return where a message leaving this component goes next, or null if nowhere; an index
   *         message whose workflows are done goes to the sink
   * @see #nextDestination(PlatformMessage, String)
   */
  public String nextDestination(PlatformMessage msg) {
    String next = nextDestination(msg, defaultEndpoint);
    // The sink is used only for index messages, and only when neither the queue nor the default
    // endpoint gives a destination.
    return next == null && msg instanceof IndexMessage ? sinkEndpoint : next;
  }

  /**
   * Works out where a message goes next: the first entry of its workflow queue when the queue asks
   * to be routed at once (the request is then consumed), else the default endpoint, else the next
   * entry of its workflow queue.
   *
   * @param defaultEndpoint the endpoint that follows the current stage, or null
   * @return the destination, which is removed from the queue if it came from there, or null
   */
  public static String nextDestination(PlatformMessage msg, String defaultEndpoint) {
    WorkflowQueue queue = msg.getWorkflowQueue();
    // Routing at once with an empty queue falls through and leaves the flag set.
    if (queue != null && queue.isRouteImmediately() && queue.size() > 0) {
      // The request is cleared so that the stage receiving the message routes it normally.
      queue.setRouteImmediately(false);
      return queue.removeFirst();
    }
    // The default endpoint comes before the queue. Queue entries wait until a stage without a
    // default endpoint.
    if (defaultEndpoint != null) {
      return defaultEndpoint;
    }
    if (queue != null && queue.size() > 0) {
      return queue.removeFirst();
    }
    return null;
  }

  // -------------------------------------------------------------------------------------------
  // names and settings

  public String getComponentName() {
    return componentName;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  /**
   * @return the name of the component qualified by its workflow, e.g. {@code ingest.parse}
   */
  public String getQualifiedComponentName() {
    return qualifiedComponentName;
  }

  public void setQualifiedComponentName(String qualifiedComponentName) {
    this.qualifiedComponentName = qualifiedComponentName;
  }

  /**
   * @return the endpoint that messages go to after this component, or null if the workflow ends
   *         here
   */
  public String getDefaultEndpoint() {
    return defaultEndpoint;
  }

  public void setDefaultEndpoint(String defaultEndpoint) {
    this.defaultEndpoint = defaultEndpoint;
  }

  /**
   * @param sinkEndpoint where index messages go once their workflows are done, or null
   */
  public void setSinkEndpoint(String sinkEndpoint) {
    this.sinkEndpoint = sinkEndpoint;
  }

  /**
   * @return the endpoints the component's stage listens on
   */
  public List<String> getInputEndpoints() {
    return inputEndpoints;
  }

  public void setInputEndpoints(List<String> inputEndpoints) {
    this.inputEndpoints = inputEndpoints;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * A disabled component passes every message on unchanged.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * @param baseDataDirectory the directory under which components keep their data
   */
  public void setBaseDataDirectory(String baseDataDirectory) {
    this.baseDataDirectory = baseDataDirectory;
  }

  /**
   * @return the directory where this component keeps its data, created if need be
   */
  protected File getDataDirectory() {
    File base = baseDataDirectory != null ? new File(baseDataDirectory) : Bradato.getInstance().getDataDirectory();
    File dir = new File(base, componentName != null ? componentName : getClass().getSimpleName());
    // isDirectory is checked again after a failed mkdirs in case another thread created the
    // directory meanwhile. If it still fails, only a warning is logged and the directory is
    // returned anyway.
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
      log.warn(PlatformError.FAILED_MKDIR, "Could not create data directory %s", dir);
    }
    return dir;
  }

  /**
   * @return a context for sending messages from outside message handling, e.g. from a thread the
   *         component runs itself
   */
  protected MessageContext getDefaultContext() {
    // Messages sent from this context count as asynchronous.
    return new MessageContext(this, false);
  }

  public ProcessingFeedbackDocumentTagger getProcessingFeedbackDocumentTagger() {
    return processingFeedbackDocumentTagger;
  }

  @Autowired(required = false)
  public void setProcessingFeedbackDocumentTagger(ProcessingFeedbackDocumentTagger tagger) {
    // Optional injection: without such a bean the default tagger stays.
    this.processingFeedbackDocumentTagger = tagger;
  }

  @Override
  public String toString() {
    // Before the qualified name is set, the class name stands in.
    return qualifiedComponentName != null ? qualifiedComponentName : getClass().getName();
  }
}
