package com.bradato.mule.avm;

import com.bradato.bus.transport.ManagedTransport;
import com.bradato.bus.transport.Transport;
import com.bradato.mule.AieSedaComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.util.BradatoLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.mule.providers.AbstractMessageReceiver;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMOException;
import org.mule.umo.endpoint.UMOEndpoint;
import org.mule.umo.lifecycle.InitialisationException;

/**
 * Receives the messages arriving on one endpoint of a transport and hands them to the workflow
 * stage listening there. For a transport whose queues the bus drains itself, worker threads take
 * the messages from the queue, one per instance of the stage's component; they are started the
 * first time something is put into the queue. Messages of a self-managed transport arrive through
 * {@link #emit(PlatformMessage, boolean)} and are handled in the calling thread.
 *
 * @param <S> the transport's sender type
 * @param <R> the transport's receiver type
 */
public class BradatoMessageReceiver<S, R> extends AbstractMessageReceiver {

  private static final BradatoLogger log = BradatoLogger.getLogger(BradatoMessageReceiver.class);

  private final Transport<S, R> transport;
  private final URI uri;
  private R receiver = null;
  private final List<AieReceiverWorker<R>> workers = new ArrayList<AieReceiverWorker<R>>();
  private final List<Thread> threads = new ArrayList<Thread>();
  private AieReceiverWorker<R> emitter = null;

  public BradatoMessageReceiver(BradatoConnector<S, R> connector, UMOComponent component, UMOEndpoint endpoint)
      throws InitialisationException {
    super(connector, component, endpoint);
    this.transport = connector.getBradatoTransport();
    // Only the address of the endpoint uri is kept. This is what the connector compares when
    // routing emitted messages.
    this.uri = URI.create(endpoint.getEndpointURI().getAddress());
  }

  /** @return the endpoint's uri */
  public URI getUri() {
    return uri;
  }

  /** @return the stage the messages go to */
  public AieSedaComponent getSedaComponent() {
    return (AieSedaComponent) component;
  }

  /** @return the transport's handle on the endpoint, made when the receiver connects */
  R getTransportReceiver() {
    return receiver;
  }

  Transport<S, R> getTransport() {
    return transport;
  }

  @Override
  public void doConnect() throws Exception {
    if (receiver == null) {
      // Also created in doStart. doStop sets the handle to null, so a stop followed by a start
      // needs a fresh one without connecting again.
      receiver = transport.createReceiver(uri);
    }
  }

  @Override
  public void doDisconnect() throws Exception {
    stopWorkers();
  }

  @Override
  public void doStart() throws UMOException {
    try {
      if (receiver == null) {
        receiver = transport.createReceiver(uri);
      }
      // Runs on every start, including when the handle was made in doConnect.
      transport.prepareReceiver(receiver);
    } catch (TransportException e) {
      throw new InitialisationException(e, this);
    }
  }

  @Override
  public void doStop() throws UMOException {
    stopWorkers();
    if (receiver != null) {
      try {
        // The workers are stopped first, so no worker still reads from the handle being stopped.
        transport.stopReceiver(receiver);
      } catch (TransportException e) {
        log.warn(TransportError.LIFECYCLE_STOP_ERROR, e, "Could not stop receiver %s", uri);
      }
      // Cleared even if stopping failed, so the next start makes a new handle.
      receiver = null;
    }
  }

  @Override
  protected void doDispose() {
    stopWorkers();
  }

  /**
   * Starts the worker threads that drain the endpoint's queue, unless they run already or the
   * transport hands its messages over itself.
   */
  public synchronized void startReceiverThreadsIfNecessary() {
    // Only managed transports get workers. They are not started twice, and not before a start has
    // made the handle.
    if (!(transport instanceof ManagedTransport) || !threads.isEmpty() || receiver == null) {
      return;
    }
    // One worker per instance the component may run at once. A maxActive of 0 or -1 still gives
    // one thread.
    int n = Math.max(1, getSedaComponent().getMaxActive());
    for (int i = 0; i < n; i++) {
      AieReceiverWorker<R> worker = new AieReceiverWorker<R>(this, receiver);
      Thread t = new Thread(worker, uri + "#" + i);
      // Daemon, so leftover workers never keep the JVM alive.
      t.setDaemon(true);
      workers.add(worker);
      threads.add(t);
      t.start();
    }
  }

  /** @return true while worker threads drain the endpoint's queue */
  public synchronized boolean isReceiving() {
    return !threads.isEmpty();
  }

  /**
   * Stops the worker threads; messages left in the queue stay there until the threads are started
   * again.
   */
  public synchronized void stopWorkers() {
    for (AieReceiverWorker<R> w : workers) {
      // The stop flag is set first, then the interrupt wakes workers blocked on the queue.
      w.stop();
    }
    for (Thread t : threads) {
      t.interrupt();
    }
    for (Thread t : threads) {
      // A worker may stop the workers itself. Joining its own thread would only wait out the
      // timeout.
      if (t != Thread.currentThread()) {
        try {
          // Waits up to 2 s per thread, so up to 2 s times the number of threads in all.
          t.join(2000L);
        } catch (InterruptedException e) {
          // Keeps the interrupt and stops waiting. The lists are still cleared below.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    workers.clear();
    threads.clear();
  }

  /**
   * Handles a message that arrived on the endpoint, in the calling thread.
   *
   * @param synchronous true if the sender waits for the final reply
   * @return the final reply when synchronous, else null
   */
  public PlatformMessage emit(PlatformMessage msg, boolean synchronous) throws TransportException {
    AieReceiverWorker<R> worker;
    synchronized (this) {
      if (emitter == null) {
        // One worker for all emitted messages, made on first use.
        emitter = new AieReceiverWorker<R>(getSedaComponent(), uri.toString(), true);
      }
      worker = emitter;
    }
    try {
      if (synchronous) {
        // The worker is used outside the lock, so concurrent emits run in their callers' threads
        // at the same time.
        return worker.routeMessage(msg, true);
      }
      worker.process(msg);
      return null;
    } catch (TransportException e) {
      // Passed on as it is, so a TransportException keeps its error code.
      throw e;
    } catch (BradatoException e) {
      throw new TransportException(e.getErrorCode(), e, "%s", e.getOriginalMessage());
    }
  }
}
