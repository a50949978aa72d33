/*
 * Spreads the messages for one workflow or service destination over the nodes of a node set. Each
 * message's domain selects a bounded AVMQueue, created lazily on first use, and one
 * LoadBalancingThread per node in the set is started on it. Whichever thread is free takes the
 * next message, so the load spreads across the nodes. send blocks until a worker has produced a
 * response, while dispatchMessage returns as soon as the message is enqueued. close signals every
 * thread, and the queues stay in the map.
 */
package com.bradato.platform.transport.loadbalance;

import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.platform.transport.AVMQueue;
import com.bradato.platform.transport.NodeTransport;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.MessageDomainManager;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.transport.ClientTransportRegistry;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageLifecycleState;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class LoadBalancingSender implements Closeable {

  private static final BradatoLogger log = BradatoLogger.getLogger(LoadBalancingSender.class);

  /**
   * Holds the threads of every domain queue; threads are added only by the caller that created a
   * new queue.
   */
  private final List<LoadBalancingThread> threads = new ArrayList<>();

  /**
   * Maps a message domain to its queue, with NULL_KEY standing in for messages that have no
   * domain.
   */
  private final ConcurrentHashMap<String, AVMQueue> msgs = new ConcurrentHashMap<String, AVMQueue>();

  private final MessageLifecycleState msgLifecycle;
  private final String destinationName;
  private final String destUri;
  private final int maxSizeOfTmpQueue;
  private final NodeSet nodeset;
  private final long errorRetryDelay;

  // null is an illegal key in concurrent hash map, so this stands in for it
  private static final String NULL_KEY = "internal-null-key";

  public LoadBalancingSender(String destinationName, String destUri, NodeSet ns, int maxSizeOfTmpQueue, long errorRetryDelay,
      MessageLifecycleState msgLifecycle)
      throws TransportException {
    this.msgLifecycle = msgLifecycle;
    this.destinationName = destinationName;
    this.nodeset = ns;
    this.destUri = destUri;
    this.maxSizeOfTmpQueue = maxSizeOfTmpQueue;
    this.errorRetryDelay = errorRetryDelay;
  }

  /**
   * Two callers can both find no queue and each build one; putIfAbsent lets only one of them win.
   * The loser discards its queue and uses the winner's, so threads are started once per domain.
   * The destination URI gets the domain suffix, so each domain's threads address a domain-specific
   * endpoint.
   */
  private AVMQueue queue(PlatformMessage msg) throws TransportException {
    final String domain = MessageDomainManager.instance.getMessageDomain(msg);
    final String updatedUri = MessageDomainManager.instance.addDomainSuffix(domain, destUri);

    AVMQueue q = msgs.get(domain == null ? NULL_KEY : domain);
    if (q == null) {
      // Overrides put to try offer in 500 ms slices instead of blocking indefinitely. A caller
      // stuck on a full queue then notices safe shutdown and gets an InterruptedException.
      q = new AVMQueue(updatedUri, maxSizeOfTmpQueue) {
        @Override
        public void put(PlatformMessage e) throws InterruptedException {
          while (true) {
            if (msgLifecycle.isInSafeShutdown()) {
              throw new InterruptedException("Dropping loadbalanced message, AIE is shutting down");
            }
            if (offer(e, 500, TimeUnit.MILLISECONDS)) {
              return;
            }
          }
        }
      };
      AVMQueue tmp = msgs.putIfAbsent(domain == null ? NULL_KEY : domain, q);
      if (tmp != null) {
        log.debug("overlapped allocation for queue, %d threads (ns=%s) for queue %s", nodeset.size(), nodeset, destUri);
        q = tmp; // that's the one we use then.
      } else {
        log.debug("creating %d threads (ns=%s) for new queue %s", nodeset.size(), nodeset, destUri);

        // we're the one to create the new threads, go ahead and start 'em up to
        // work on the queue.

        // wait for the NodeTransport to be initialized before creating connections to it
        boolean interrupted = false;
        // Polls every 100 ms until a node client transport is registered, because each thread's
        // constructor fails with LIFECYCLE_START_ERROR when it cannot obtain the node transport.
        while (ClientTransportRegistry.getClientTransport("node") == null) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            log.ignoreException(ex);
            // Keep waiting so the queue in the map always gets its threads; the interrupt is
            // restored once they are started.
            interrupted = true;
          }
        }
        for (Node n : nodeset) {
          // The URI is the node-transport form of updatedUri with "@" and the node name appended.
          // For nodes n1 and n2 this gives two URIs ending in @n1 and @n2, and each gets its own
          // thread on the same queue q.
          String uri = String.format("%s@%s", NodeTransport.convertToNodeTransport(updatedUri), n.getName());
          LoadBalancingThread thread = new LoadBalancingThread(uri, q, errorRetryDelay, msgLifecycle);
          thread.setName("LoadBalancingThread-" + uri);
          threads.add(thread);
          thread.start();
          log.debug("created and started %s for uri %s", thread.getName(), uri);
        }
        // Restores the interrupt status that the polling loop swallowed, so the caller can still
        // see it.
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    } else {
      log.debug("reusing, %d threads (ns=%s) for queue %s", nodeset.size(), nodeset, destUri);
    }
    return q;
  }

  /**
   * Blocks twice: in put while the queue is full, and in getSynchronousResponse until a worker
   * records the outcome.
   */
  public PlatformMessage send(PlatformMessage msg) throws TransportException, InterruptedException {
    LoadBalancedMessage lbmsg = new LoadBalancedMessage(msg, true, msgLifecycle);
    queue(msg).put(lbmsg);
    return lbmsg.getSynchronousResponse();
  }

  /**
   * Returns once the message is queued; it does not wait for a worker to dispatch it.
   */
  public void dispatchMessage(PlatformMessage msg) throws InterruptedException, TransportException {
    LoadBalancedMessage lbmsg = new LoadBalancedMessage(msg, false, msgLifecycle);
    try {
      queue(msg).put(lbmsg);
    } catch (InterruptedException ex) {
      // An interrupt outside safe shutdown is passed on to the caller.
      if (msgLifecycle.isInSafeShutdown()) {
        throw new TransportException(TransportError.SEND_DURING_SHUTDOWN_ERROR, "LoadBalancedTransport dropping message %s.  System is shutting down.",
            lbmsg.getRequest().getMessageId());
      }
      throw ex;
    }
  }

  @Override
  public void close() throws IOException {
    // shutdown only clears a flag and interrupts the thread, so close returns without waiting for
    // the threads to exit, and queued messages stay in their queues.
    for (LoadBalancingThread thread : threads) {
      try {
        thread.shutdown();
      } catch (InterruptedException e) {
        throw new IOException("Interrupted while shutting down load balancing threads", e);
      }
    }
  }

  public String getName() {
    return destinationName;
  }

  /**
   * True while at least one thread is inside its error retry delay after a failed send.
   */
  public boolean isAnyThreadsSleepingDueToPreviousFailure() {
    for (LoadBalancingThread thread : threads) {
      if (thread.isSleepingDueToPreviousFailure()) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  public Map<String, List<PlatformMessage>> getMessagesInQueue() {
    Map<String, List<PlatformMessage>> res = new HashMap<String, List<PlatformMessage>>();
    for (Map.Entry<String, AVMQueue> entry : msgs.entrySet()) {
      String key = entry.getKey();
      if (key == LoadBalancingSender.NULL_KEY) {
        key = null;
      }
      for (PlatformMessage msg : entry.getValue().asList()) {
        if (msg instanceof LoadBalancedMessage) {
          msg = ((LoadBalancedMessage) msg).getRequest();
        }

        List<PlatformMessage> dlist = res.get(key);
        if (dlist == null) {
          dlist = new ArrayList<PlatformMessage>();
          res.put(key, dlist);
        }

        dlist.add(msg);
      }
    }
    return res;
  }

}
