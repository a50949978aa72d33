/*
 * Worker bound to one node URI. It takes messages from a queue shared with the other node threads
 * and sends them through a node transport sender created in the constructor. It waits while
 * messaging is starting, then loops while it is running and messaging is started. A transport
 * failure puts the message back at the tail of the queue and sleeps this thread for the retry
 * delay, so the other threads can take it meanwhile. A runtime failure is handed to the waiting
 * caller. shutdown clears running and interrupts a blocked take or sleep.
 */
package com.bradato.platform.transport.loadbalance;

import com.bradato.mule.avm.BradatoConnector;
import com.bradato.platform.EsbMessageUtils;
import com.bradato.platform.transport.AVMQueue;
import com.bradato.platform.transport.NodeTransport;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.TransportError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageLifecycleState;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

public class LoadBalancingThread extends Thread {
  private static final BradatoLogger log = BradatoLogger.getLogger(LoadBalancingThread.class);

  private final long errorRetryDelay;
  private final String uri;
  private final AVMQueue messageQueue;
  /**
   * Volatile because shutdown writes it from another thread while run reads it.
   */
  private volatile boolean running = true;
  private final AtomicLong messagesProcessed = new AtomicLong(0);
  private final AtomicLong errorsEncountered = new AtomicLong(0);
  /**
   * True only during the retry sleep in requeue; the sender reads it to report endpoints that are
   * out of service.
   */
  private volatile boolean sleeping = false;
  private final NodeTransport nt;
  private final MessageLifecycleState msgLifecycle;
  private final NodeTransport.NodeSender sender;

  public LoadBalancingThread(String uri, AVMQueue q, long retryDelay, MessageLifecycleState msgLifecycle) throws TransportException {
    this.uri = uri;
    this.setName("LoadBalancingThread-" + uri);
    // A daemon thread, so a worker blocked in take does not keep the JVM alive.
    this.setDaemon(true);
    this.messageQueue = q;
    this.errorRetryDelay = retryDelay;
    this.msgLifecycle = msgLifecycle;
    nt = (NodeTransport) BradatoConnector.getTransport("node");
    if (nt == null) {
      throw new TransportException(TransportError.LIFECYCLE_START_ERROR, "NodeTransport is not yet initialized");
    }
    // The sender is created once per thread and reused for every message it sends.
    this.sender = nt.createSender(URI.create(uri), false);
  }

  public void shutdown() throws InterruptedException {
    log.debug("Shutting down lb thread for %s", uri);
    this.running = false;
    // The interrupt wakes a blocked take or sleep. Because running is already false, the catch in
    // run exits quietly.
    this.interrupt();
  }

  @Override
  public void run() {
    log.debug("lb thread for %s starting, msgLifecycle=%x, starting(%b), started(%b)", uri, System.identityHashCode(msgLifecycle),
        msgLifecycle.isStarting(), msgLifecycle.isStarted());
    try {
      // If the lifecycle is neither starting nor started, the second loop never runs and the
      // thread exits at once.
      while (running && msgLifecycle.isStarting()) {
        Thread.sleep(20);
      }
      log.debug("lb thread for %s running, msgLifecycle=%x, starting(%b), started(%b)", uri, System.identityHashCode(msgLifecycle),
          msgLifecycle.isStarting(), msgLifecycle.isStarted());
      while (running && msgLifecycle.isStarted()) {
        // The cast relies on the sender putting only LoadBalancedMessage wrappers on this queue.
        LoadBalancedMessage lbmsg = (LoadBalancedMessage) messageQueue.take();

        try {
          if (lbmsg.isSynchronous()) {
            lbmsg.setSynchronousResponse(nt.sendMessage(lbmsg.getRequest(), sender));
          } else {
            nt.dispatchMessage(lbmsg.getRequest(), sender);
            lbmsg.dispatched();
          }
        } catch (TransportException te) {
          log.trace("transport error %s, uri %s, msg %s", te.getMessage(), uri, lbmsg.getRequest().toMessageString());
          // The latch is not released here, so a synchronous caller keeps waiting until a later
          // attempt by some thread succeeds or fails otherwise.
          requeue(lbmsg, te);
        } catch (RuntimeException rte) {
          // synchronous senders get the exception handed back, so only log
          // those here when trace logging is on.
          if (log.isTraceEnabled() || !lbmsg.isSynchronous()) {
            log.error(TransportError.SEND_ERROR, rte, "Send error for uri %s, msg %s", uri, lbmsg.getRequest().toMessageString());
          }
          lbmsg.setRuntimeException(rte);
        }
        // Counts every message taken, failed attempts included: a message that fails twice and
        // then succeeds adds three.
        messagesProcessed.incrementAndGet();
      }
    } catch (InterruptedException ie) {
      // An interrupt while running is still true is unexpected. It is logged and rethrown, and the
      // thread dies; with running false, the interrupt is the shutdown and the thread ends
      // silently.
      if (running) {
        log.error(PlatformError.INTERRUPTED_ERROR, ie, "Interrupted resubmitting message to the queue for uri %s", uri);
        throw new RuntimeException("Interrupted resubmitting message to the queue", ie);
      }
    } catch (RuntimeException re) {
      // After this the loop has ended, so this node's thread no longer takes messages from the
      // queue.
      log.error(PlatformError.UNHANDLED_EXCEPTION, re, "Fatal exception for load balancing thread for uri %s.  This uri is now dead!", uri);
    }
    log.debug("lb thread for %s exiting, running=%b, msgLifeCycle=%s", uri, running, msgLifecycle);
  }

  private void requeue(LoadBalancedMessage msg, Exception te) throws InterruptedException {
    errorsEncountered.incrementAndGet();
    log.warn(TransportError.SEND_ERROR, te, "Failed to deliver to endpoint: %s  Taking this endpoint out of service for %d ms.", uri, errorRetryDelay);
    EsbMessageUtils.setForcedMessage(msg, true);
    // Goes to the back of the queue. If the queue is full this blocks, and during safe shutdown
    // the queue's put throws InterruptedException, which ends run.
    messageQueue.put(msg);
    try {
      // With an errorRetryDelay of 60000, this thread takes no messages for 60 s. The finally
      // resets the flag even if the sleep is interrupted.
      sleeping = true;
      Thread.sleep(errorRetryDelay);
    } finally {
      sleeping = false;
    }
  }

  public long getMessagesProcessed() {
    return messagesProcessed.get();
  }

  public long getErrorsEncountered() {
    return errorsEncountered.get();
  }

  public boolean isSleepingDueToPreviousFailure() {
    return sleeping;
  }

  public long getQueueSize() {
    return messageQueue.size();
  }

  public long getErrorRetryDelay() {
    return errorRetryDelay;
  }

  public String getUri() {
    return uri;
  }

  public boolean isThreadAlive() {
    return isAlive();
  }

}
