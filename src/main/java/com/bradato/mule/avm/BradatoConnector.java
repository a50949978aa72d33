package com.bradato.mule.avm;

import com.bradato.bus.transport.MessageEmitter;
import com.bradato.bus.transport.SelfManagedTransport;
import com.bradato.bus.transport.Transport;
import com.bradato.mule.ConnectorAwareTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.providers.AbstractConnector;
import org.mule.providers.DefaultMessageAdapter;
import org.mule.providers.streaming.StreamMessageAdapter;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMOExceptionPayload;
import org.mule.umo.UMOMessage;
import org.mule.umo.endpoint.UMOEndpoint;
import org.mule.umo.provider.UMOMessageAdapter;
import org.mule.umo.provider.UMOMessageReceiver;
import org.mule.umo.provider.UMOStreamMessageAdapter;

/**
 * The bus connector over one of the platform's transports. It creates a
 * {@link BradatoMessageReceiver} for each endpoint of the transport's protocol that a workflow
 * stage listens on, and carries messages that a self-managed transport (HTTP, node, ...) receives
 * to the receiver of their endpoint. The transports of all connectors are kept by protocol.
 *
 * @param <S> the transport's sender type
 * @param <R> the transport's receiver type
 */
public class BradatoConnector<S, R> extends AbstractConnector implements MessageEmitter {

  private static final BradatoLogger log = BradatoLogger.getLogger(BradatoConnector.class);

  /**
   * Keyed by protocol. A later connector of the same protocol replaces the earlier transport here.
   */
  private static final Map<String, Transport<?, ?>> TRANSPORTS = new ConcurrentHashMap<String, Transport<?, ?>>();

  /**
   * Static, so one call to setRejectNewMessages refuses messages on every connector at once.
   */
  private static volatile boolean rejectNewMessages = false;

  private final Transport<S, R> transport;
  /**
   * Only recorded. No dispatcher in this class reads it.
   */
  private int maxDispatchersActive = -1;

  /**
   * Makes the connector for a transport and registers the transport under its protocol.
   */
  @SuppressWarnings("unchecked")
  public BradatoConnector(Transport<S, R> transport) {
    this.transport = transport;
    String protocol = transport.getProtocol();
    setName(protocol + "Connector");
    registerSupportedProtocol(protocol);
    // The map is written before the transport learns of its connector, so a transport can look
    // itself up by protocol from then on.
    TRANSPORTS.put(protocol, transport);
    if (transport instanceof ConnectorAwareTransport) {
      ((ConnectorAwareTransport) transport).setConnector(this);
    }
    if (transport instanceof SelfManagedTransport) {
      ((SelfManagedTransport<S, R>) transport).setMessageEmitter(this);
    }
  }

  /** The bus's constructor asks for the protocol before the transport is set: "" until then. */
  @Override
  public String getProtocol() {
    return transport == null ? "" : transport.getProtocol();
  }

  /** @return the transport this connector carries */
  public Transport<S, R> getBradatoTransport() {
    return transport;
  }

  /**
   * Messages of the bus carry platform messages as their payload, as they are.
   */
  @Override
  public UMOMessageAdapter getMessageAdapter(Object message) {
    return new DefaultMessageAdapter(message);
  }

  /**
   * Streams of the bus are carried as they are: the platform's transports move whole messages.
   */
  @Override
  public UMOStreamMessageAdapter getStreamMessageAdapter(InputStream in, OutputStream out) {
    return new StreamMessageAdapter(in, out);
  }

  @Override
  public UMOMessageReceiver createReceiver(UMOComponent component, UMOEndpoint endpoint) throws Exception {
    return new BradatoMessageReceiver<S, R>(this, component, endpoint);
  }

  /**
   * @return the receiver listening on the uri, or null; a uri with a query also matches the
   *         receiver of the same uri without it
   */
  @SuppressWarnings("unchecked")
  public BradatoMessageReceiver<S, R> getBradatoMessageReceiver(URI uri) {
    String full = uri.toString();
    String bare = full;
    int q = bare.indexOf('?');
    if (q >= 0) {
      bare = bare.substring(0, q);
    }
    BradatoMessageReceiver<S, R> match = null;
    for (Object o : getReceivers().values()) {
      if (!(o instanceof BradatoMessageReceiver)) {
        continue;
      }
      BradatoMessageReceiver<S, R> rec = (BradatoMessageReceiver<S, R>) o;
      String recUri = rec.getUri().toString();
      // An exact match wins at once, even when a bare match was found earlier in the loop.
      if (recUri.equals(full)) {
        return rec;
      }
      if (recUri.equals(bare)) {
        // Not returned yet, because a later receiver may match the full uri exactly. If several
        // match bare, the last one seen is kept.
        match = rec;
      }
    }
    return match;
  }

  /**
   * Hands a message that the transport received on an endpoint to the stage listening there.
   */
  @Override
  public PlatformMessage emit(PlatformMessage msg, boolean synchronous, URI srcUri) throws TransportException {
    // Checked before the receiver lookup, so during shutdown every message gets the shutdown error
    // rather than a missing-endpoint error.
    if (rejectNewMessages || isDisposing() || isDisposed()) {
      throw new TransportException(TransportError.SEND_DURING_SHUTDOWN_ERROR, "The node is shutting down, message refused on %s", srcUri);
    }
    BradatoMessageReceiver<S, R> rec = getBradatoMessageReceiver(srcUri);
    if (rec == null) {
      throw new TransportException(TransportError.ENDPOINT_DOES_NOT_EXIST, "No receiver listens on %s", srcUri);
    }
    // Runs in the transport's calling thread. See BradatoMessageReceiver.emit.
    return rec.emit(msg, synchronous);
  }

  /**
   * The connector sends nothing through bus dispatchers, so this only records the setting.
   *
   * @param max the largest number of dispatchers, -1 for no limit
   */
  public void setMaxDispatchersActive(int max) {
    this.maxDispatchersActive = max;
  }

  @Override
  protected void doDispose() {
    try {
      // A failed shutdown is only logged, so the transport is still removed from the map below.
      transport.shutdown();
    } catch (TransportException e) {
      log.warn(TransportError.LIFECYCLE_STOP_ERROR, e, "Transport %s did not shut down cleanly", getProtocol());
    }
    // Removes only if the protocol still maps to this transport. A newer connector of the same
    // protocol keeps its own entry.
    TRANSPORTS.remove(getProtocol(), transport);
  }

  // -------------------------------------------------------------------------------------------
  // the transports of all connectors

  /**
   * @return the transport of the protocol, or null if no connector carries it
   */
  @SuppressWarnings("unchecked")
  public static <T extends Transport<?, ?>> T getTransport(String protocol) {
    // The cast is unchecked. A caller asking for the wrong transport type fails only where it uses
    // the result.
    return (T) TRANSPORTS.get(protocol);
  }

  /** @return the transports of all connectors */
  public static Collection<Transport<?, ?>> getTransports() {
    // A copy, so callers may iterate while connectors are added or disposed.
    return new ArrayList<Transport<?, ?>>(TRANSPORTS.values());
  }

  /** Shuts down and forgets the transports of all connectors. */
  public static void clearTransports() {
    // Iterates the copy. A failure of one transport is logged and the others are still shut down.
    for (Transport<?, ?> t : getTransports()) {
      try {
        t.shutdown();
      } catch (TransportException e) {
        log.warn(TransportError.LIFECYCLE_STOP_ERROR, e, "Transport %s did not shut down cleanly", t.getProtocol());
      }
    }
    TRANSPORTS.clear();
  }

  /**
   * @param reject true to refuse every message that transports receive from now on, as at the
   *          start of a safe shutdown
   */
  public static void setRejectNewMessages(boolean reject) {
    rejectNewMessages = reject;
  }

  public static boolean isRejectNewMessages() {
    return rejectNewMessages;
  }

  /**
   * Turns a failure carried back with the reply to a synchronous send into an exception.
   *
   * @param msg the message that was sent
   * @param reply the reply, may be null
   * @throws TransportException with the error code of the platform error that made the send fail,
   *           when there is one
   */
  public static void checkForExceptionPayload(PlatformMessage msg, UMOMessage reply) throws TransportException {
    if (reply == null) {
      return;
    }
    UMOExceptionPayload payload = reply.getExceptionPayload();
    if (payload == null) {
      return;
    }
    Throwable e = payload.getException();
    // A BradatoException found through the failure keeps its own error code. Anything else is
    // reported as a bus failure.
    BradatoException be = ObjectUtils.getCause(e, BradatoException.class);
    if (be != null) {
      throw new TransportException(be.getErrorCode(), be, "%s", be.getOriginalMessage());
    }
    // When the payload carries no exception, the payload's own message is used instead.
    throw new TransportException(PlatformError.MULE_EXCEPTION, e, "Processing of message %s failed: %s",
        msg == null ? null : msg.getMessageId(), e == null ? payload.getMessage() : e.getMessage());
  }
}
