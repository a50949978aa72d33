package com.bradato.mule.avm;

import com.bradato.bus.transport.ManagedTransport;
import com.bradato.bus.transport.SyncronousMessageHandle;
import com.bradato.mule.AieMessageProcessorFilter;
import com.bradato.mule.AieSedaComponent;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sysstate.SystemState;
import com.bradato.sysstate.SystemStateMonitor;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageUtils;

import java.util.Iterator;

import org.mule.impl.MuleEvent;
import org.mule.impl.MuleMessage;
import org.mule.impl.MuleSession;
import org.mule.umo.UMOException;
import org.mule.umo.UMOMessage;
import org.mule.umo.endpoint.UMOImmutableEndpoint;

/**
 * Runs messages through one workflow stage in the calling thread and sends what comes out on to
 * its next destinations. As the body of a receiver thread it takes the messages from the queue of
 * an endpoint, one after the other, until it is stopped.
 *
 * @param <R> the transport's receiver type
 */
public class AieReceiverWorker<R> implements Runnable {

  /**
   * Receiver threads and on-demand callers share this class.
   */
  private static final BradatoLogger log = BradatoLogger.getLogger(AieReceiverWorker.class);

  /** How long a receiver thread waits for a message before it looks whether it must stop. */
  private static final long POLL_MILLIS = 1000L;
  /** How often sending a message on is tried before the message is given up. */
  static final int SEND_ATTEMPTS = 5;
  private static final long FIRST_RETRY_DELAY_MILLIS = 100L;

  private final AieSedaComponent component;
  private final String name;
  private final boolean routeResults;
  private final BradatoMessageReceiver<?, R> receiver;
  private final R transportReceiver;
  /**
   * Volatile, so a stop() from another thread is seen by the receiver loop.
   */
  private volatile boolean running = true;

  /**
   * A worker that runs messages through a stage on demand.
   *
   * @param component the stage
   * @param name the name the worker reports itself under, e.g. the uri the messages come from
   * @param routeResults true to send the output of {@link #process(PlatformMessage)} on to its
   *          next destinations
   */
  public AieReceiverWorker(AieSedaComponent component, String name, boolean routeResults) {
    this(component, name, routeResults, null, null);
  }

  /**
   * A worker that drains the queue of a receiver.
   */
  AieReceiverWorker(BradatoMessageReceiver<?, R> receiver, R transportReceiver) {
    this(receiver.getSedaComponent(), receiver.getUri().toString(), true, receiver, transportReceiver);
  }

  private AieReceiverWorker(AieSedaComponent component, String name, boolean routeResults,
      BradatoMessageReceiver<?, R> receiver, R transportReceiver) {
    this.component = component;
    this.name = name;
    this.routeResults = routeResults;
    this.receiver = receiver;
    this.transportReceiver = transportReceiver;
  }

  /** Makes a receiver thread leave its loop once the message in hand is done. */
  public void stop() {
    running = false;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void run() {
    ManagedTransport<?, R> transport = (ManagedTransport<?, R>) receiver.getTransport();
    // The loop ends on stop() or interrupt, at the latest about POLL_MILLIS after stop() while it
    // is waiting.
    while (running && !Thread.currentThread().isInterrupted()) {
      SyncronousMessageHandle handle;
      try {
        // Waits up to POLL_MILLIS; null means nothing came in that time.
        handle = transport.receiveMessage(transportReceiver, POLL_MILLIS);
      } catch (TransportException e) {
        // Receive failures after stop() are expected while shutting down and are not logged.
        if (running) {
          log.warn(TransportError.RECEIVE_ERROR, e, "Receiving from %s failed", name);
        }
        continue;
      }
      if (handle == null || handle.getRequestMessage() == null) {
        continue;
      }
      PlatformMessage msg = handle.getRequestMessage();
      SystemStateMonitor monitor = SystemState.instance();
      monitor.startEvent(SystemStateMonitor.ComponentEvent.TransferringToComponent, msg, component.getName(), name);
      try {
        // A failure is logged and the loop goes on, so one bad message does not end the thread;
        // the handle then gets no reply.
        handle.handleReplyMessage(process(msg));
      } catch (BradatoException | RuntimeException e) {
        log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Stage %s failed to handle message %s", component.getName(),
            msg.getMessageId());
      } finally {
        monitor.stopEvent(SystemStateMonitor.ComponentEvent.TransferringToComponent);
      }
    }
  }

  /**
   * Runs the message through the stage and, if this worker routes results, sends the output on.
   *
   * @return the output of the stage
   */
  public PlatformMessage process(PlatformMessage msg) throws BradatoException {
    // Always in the mode where the sender does not wait, so a routing worker sends the output on
    // itself.
    return routeMessage(msg, false);
  }

  /**
   * Runs a message through the stage's filters and component in the calling thread and, if this
   * worker routes results and the sender does not wait, sends the output on: all of it the work
   * of the stage for the system state monitor.
   *
   * @param synchronous true if the sender waits for the final reply: the component then sends
   *          its output on and returns the reply
   * @return the output of the component (or the final reply), or null
   */
  public PlatformMessage routeMessage(PlatformMessage msg, boolean synchronous) throws BradatoException {
    // Each filter may replace the message or return null, which drops it and ends the chain.
    for (AieMessageProcessorFilter f = component.getDescriptor().getFilter(); f != null && msg != null; f = f.getNext()) {
      msg = f.filter(msg);
    }
    if (msg == null) {
      return null;
    }
    UMOMessage muleMsg = new MuleMessage(msg);
    // Tells the component whether it must send its output on itself.
    muleMsg.setBooleanProperty(PlatformComponent.SYNCHRONOUS_PROPERTY, synchronous);
    SystemStateMonitor monitor = SystemState.instance();
    monitor.startEvent(SystemStateMonitor.ComponentEvent.SystemProcessingMessage, msg, component.getName(), null);
    try {
      // A receiver thread uses its receiver's endpoint; an on-demand worker uses the stage's main
      // inbound endpoint.
      UMOImmutableEndpoint endpoint = receiver != null ? receiver.getEndpoint() : component.getDescriptor().getInboundEndpoint();
      MuleEvent event = new MuleEvent(muleMsg, endpoint, new MuleSession(component), true);
      // Runs the component in this thread and returns its reply.
      UMOMessage reply = component.sendEvent(event);
      // An exception carried in the reply is checked before the result is used.
      BradatoConnector.checkForExceptionPayload(msg, reply);
      // A reply without a PlatformMessage payload counts as no output.
      if (reply == null || !(reply.getPayload() instanceof PlatformMessage)) {
        return null;
      }
      PlatformMessage res = (PlatformMessage) reply.getPayload();
      // A synchronous sender already had the output sent on by the component, so it is not sent
      // twice.
      if (routeResults && !synchronous) {
        sendMessageWithRetry(res);
      }
      return res;
    } catch (UMOException e) {
      throw new BradatoException(PlatformError.MULE_EXCEPTION, e, "Stage %s could not handle message %s", component.getName(),
          msg.getMessageId());
    } finally {
      monitor.stopEvent(SystemStateMonitor.ComponentEvent.SystemProcessingMessage);
    }
  }

  /**
   * Sends each message of the output of the stage on to its next destination. A send that fails
   * is tried again a few times with growing pauses, since the destination may be coming up or the
   * link to another node may be down for a moment; a message that cannot be sent is given up.
   */
  void sendMessageWithRetry(PlatformMessage out) throws BradatoException {
    // Each message of a list is sent on its own; one that cannot be sent is logged, and the others
    // are still sent.
    if (out instanceof MessageList) {
      for (Iterator<PlatformMessage> it = ((MessageList) out).iterator(); it.hasNext();) {
        PlatformMessage m = it.next();
        try {
          sendMessageWithRetry(m);
        } catch (TransportException e) {
          log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Stage %s gave up sending message %s", component.getName(),
              m.getMessageId());
        }
      }
      return;
    }
    String next = nextDestination(out);
    if (next == null) {
      log.trace("message %s leaves the workflows at %s", out.getMessageId(), component.getName());
      return;
    }
    SystemStateMonitor monitor = SystemState.instance();
    monitor.startEvent(SystemStateMonitor.ComponentEvent.SendingMessage, out, null, next);
    try {
      long delay = FIRST_RETRY_DELAY_MILLIS;
      // Five attempts with pauses of 100, 200, 400 and 800 ms between them, 1500 ms of waiting at
      // most.
      for (int attempt = 1;; attempt++) {
        try {
          MessageUtils.dispatch(out, next);
          return;
        } catch (TransportException e) {
          // No retry once the connector rejects new messages; the last failure goes to the caller.
          if (attempt >= SEND_ATTEMPTS || BradatoConnector.isRejectNewMessages()) {
            throw e;
          }
          log.debug("sending message %s to %s failed (%s), trying again in %d ms", out.getMessageId(), next, e.getMessage(), delay);
          try {
            Thread.sleep(delay);
          } catch (InterruptedException ie) {
            // The interrupt is restored, so the receiver loop sees it and stops.
            Thread.currentThread().interrupt();
            throw e;
          }
          delay *= 2;
        }
      }
    } finally {
      monitor.stopEvent(SystemStateMonitor.ComponentEvent.SendingMessage);
    }
  }

  private String nextDestination(PlatformMessage msg) throws BradatoException {
    Object instance;
    try {
      instance = component.getInstance();
    } catch (UMOException e) {
      throw new BradatoException(PlatformError.MULE_EXCEPTION, e, "Stage %s has no component", component.getName());
    }
    if (instance instanceof PlatformComponent) {
      return ((PlatformComponent) instance).nextDestination(msg);
    }
    // A non-platform component leaves the choice to the default rule, with no component given.
    return PlatformComponent.nextDestination(msg, null);
  }
}
