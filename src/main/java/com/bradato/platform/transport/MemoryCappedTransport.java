/*
 * Keeps in-process message queues in a map keyed by URI with any query string removed.
 * createReceiver makes or reuses a queue, and createSender and getSender only look one up. Queues
 * made without a maxSize parameter share one byte budget whose running total sits in
 * sharedQueuesSize; queues given maxSize get their own cap. dispatchMessage puts a message on the
 * queue, while sendMessage skips the queue and asks the receiver to emit the message at once.
 * setConnector must run before dispatchMessage or sendMessage, because both dereference connector.
 */
package com.bradato.platform.transport;

import com.bradato.app.Bradato;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.transport.ManagedTransport;
import com.bradato.bus.transport.SyncronousMessageHandle;
import com.bradato.mule.ConnectorAwareTransport;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.mule.avm.BradatoMessageReceiver;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.transport.ClientTransport;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An intra-process transport backed by memory-capped queues.  It is monitorable - its endpoints and
 * queued messages can be retrieved programmatically.
 * 
 */
public class MemoryCappedTransport implements 
                                            ManagedTransport<MemoryCappedQueue, MemoryCappedQueue>,
                                            ClientTransport<MemoryCappedQueue>,
                                            MonitorableTransport, ConnectorAwareTransport {

  private static final BradatoLogger log = BradatoLogger.getLogger(MemoryCappedTransport.class);
  /**
   * Turns megabyte settings into bytes: 1024 * 1024 = 1048576.
   */
  private static final long MEGABYTE = 1024 * 1024;
  private static final long DEFAULT_MAX_SIZE = 512;
  
  /**
   * Read once when the transport is built, with a default of 512 MB, which gives a shared cap of
   * 512 * 1048576 = 536870912 bytes. Changing it later through the setter affects only queues
   * created afterwards and getSharedQueuesMax.
   */
  private long megabytesAvailableForQueues = PsbProperties.getProperty("memcapped.shared.size.mb", DEFAULT_MAX_SIZE);
  /**
   * Keys never carry a query string, so every lookup has to strip the query first to match.
   */
  private final ConcurrentHashMap<URI, MemoryCappedQueue> queues = new ConcurrentHashMap<URI, MemoryCappedQueue>();
  private BradatoConnector<MemoryCappedQueue, MemoryCappedQueue> connector;
  /**
   * Passed to each queue created without maxSize and read back by getSharedQueuesSize.
   */
  private final AtomicLong sharedQueuesSize = new AtomicLong(0);

  public MemoryCappedTransport() {
    
  }
  
  @Override
  public SyncronousMessageHandle receiveMessage(final MemoryCappedQueue receiver) throws TransportException {
    try {
      // Blocks until a message arrives.
      PlatformMessage msg = receiver.take();
      return new MemoryCappedSyncronousMessageHandle(msg);
    } catch(InterruptedException ie) {
      // An interrupt during shutdown returns null rather than an error, so callers of the untimed
      // receive must handle null.
      if(!Bradato.isShuttingDown()) {
        throw new TransportException(TransportError.RECEIVE_ERROR, ie, "Interrupted on receiver");
      } else {
        return null;
      }
    }
  }

  @Override
  public SyncronousMessageHandle receiveMessage(MemoryCappedQueue receiver, long timeout) throws TransportException {
    try {
      // A null from poll means the timeout ran out, and that null is passed through to the caller.
      PlatformMessage tmp = receiver.poll(timeout, TimeUnit.MILLISECONDS);
      if(tmp == null) {
        return null;
      }
      return new MemoryCappedSyncronousMessageHandle(tmp);
    } catch(InterruptedException ie) {
      // Unlike the untimed receive, this throws even while shutting down.
      throw new TransportException(TransportError.RECEIVE_ERROR, ie, "Interrupted on receiver");
    }
  }

  @Override
  public MemoryCappedQueue createReceiver(URI uri)
                                                  throws TransportException {
    Map<String, String[]> params = null;
    try {
      // The query is parsed before the lookup, so parse errors surface even when the queue already
      // exists.
      params = StringUtils.parseQueryString(uri.getQuery(), "UTF-8");
    } catch(UnsupportedEncodingException e) {
      throw new TransportException(KernelError.UNHANDLED_EXCEPTION, e, "could not parse uri query string");
    }
    log.trace("Creating receiver: %s", uri.toString());

    // An existing queue is returned as is, so a maxSize given on a later call has no effect.
    MemoryCappedQueue queue = getSender(uri);
    if(queue != null) {
      return queue;
    }

    long size = megabytesAvailableForQueues * MEGABYTE;
    boolean sharedMax = true;
    String[] sizeSpec = params.get("maxSize");
    if(sizeSpec != null && sizeSpec.length > 0) {
      try {
        // For example, maxSize=10 gives a private cap of 10 * 1048576 = 10485760 bytes that is not
        // counted against the shared total.
        size = Long.parseLong(sizeSpec[0]) * MEGABYTE;
        sharedMax = false;
      } catch (NumberFormatException nfe) {
        throw new TransportException(TransportError.LIFECYCLE_START_ERROR, nfe, "Invalid maxSize parameter %s", sizeSpec[0]);
      }
    }
    if(sharedMax) {
      queue = new MemoryCappedQueue(uri.toString(), size, sharedQueuesSize);
    } else {
      queue = new MemoryCappedQueue(uri.toString(), size);
    }
    log.trace("Adding new queue %s with maxSize %d, maxIsShared=%b", uri, size, sharedMax);
    // The queue was named with the full URI, query included, before this strip. stopSender strips
    // that name again to find the map key.
    uri = stripQueryParams(uri);
    queues.put(uri, queue);
    return queue;

  }

  private URI stripQueryParams(URI uri){
    if(uri.getRawQuery() != null){
      String uriStr = uri.toString();
      uri = URI.create(uriStr.substring(0, uriStr.indexOf("?")));
    }
    return uri;
  }

  @Override
  public void prepareReceiver(MemoryCappedQueue receiver)
                                                       throws TransportException {
  }

  public void shutdown()
                           throws TransportException {
  }

  @Override
  public void stopReceiver(MemoryCappedQueue receiver)
                                                          throws TransportException {
    // Sender and receiver are the same queue object, so stopping either one clears and removes the
    // queue.
    stopSender(receiver);
  }

  @Override
  public MemoryCappedQueue createSender(URI uri, boolean synchronous)
                                                                                   throws TransportException {
    // Only queues already made by createReceiver can be found, so a sender cannot come before its
    // receiver.
    MemoryCappedQueue queue = getSender(uri);
    if(queue == null) {
      throw new TransportException(PlatformError.WORKFLOW_DOES_NOT_EXIST, "No sender found for: %s", uri);
    }

    return queue;
  }

  @Override
  public void dispatchMessage(PlatformMessage msg, MemoryCappedQueue sender)
                                                            throws TransportException {
    // make sure the receiver is running
    final BradatoMessageReceiver<MemoryCappedQueue, MemoryCappedQueue> rec = connector.getBradatoMessageReceiver(sender.getUri());
    // The receiver is started before the put, so something is ready to drain the queue. An
    // interrupt while putting becomes SEND_ERROR.
    rec.startReceiverThreadsIfNecessary();
    try {
      sender.put(msg);
    } catch(InterruptedException ie) {
      throw new TransportException(TransportError.SEND_ERROR, ie, "Interrupted on receiver");
    }
  }

  public String getProtocol()
  {
    return "mavm";
  }

  public long getSharedQueuesSize() {
    return sharedQueuesSize.get();
  }

  public long getSharedQueuesMax() {
    return megabytesAvailableForQueues * MEGABYTE;
  }

  public List<MemoryCappedQueue> getQueues() {
    return new ArrayList<MemoryCappedQueue>(queues.values());
  }

  @Override
  public MemoryCappedQueue getSender(URI uri)
                                             throws TransportException {
    return queues.get(stripQueryParams(uri));
  }

  @Override
  public PlatformMessage sendMessage(PlatformMessage msg, MemoryCappedQueue sender)
                                              throws TransportException {
    // Sending is refused while the connector is disposing.
    if (connector.isDisposing() || connector.isDisposing()) {
      throw new TransportException(TransportError.SEND_DURING_SHUTDOWN_ERROR, "AIE is shutting down.  Failed to send msg to endpoint %s", sender.getName());
    }

    // get the receiver
    BradatoMessageReceiver<MemoryCappedQueue, MemoryCappedQueue> rec = connector.getBradatoMessageReceiver(sender.getUri());
    // A missing local receiver is reported with the same shutdown error code.
    if (rec == null) {
      throw new TransportException(TransportError.SEND_DURING_SHUTDOWN_ERROR, "Could not locate local receiver associated with endpoint %s", sender.getName());
    }

    // the receiver's stage handles the message in the calling thread
    return rec.emit(msg, true);
  }

  @Override
  public void stopSender(MemoryCappedQueue sender)
      throws TransportException {
    if(sender == null) {
      return;
    }
    // New puts are blocked first, so nothing gets in between the size check and the clear.
    sender.setCanPut(false);
    int qsize = sender.size();
    if(qsize > 0) {
      log.warn(TransportError.LIFECYCLE_STOP_ERROR, "queue %s with size %d cleared", sender.getName(), qsize);
    }
    sender.clear();
    // The map key is rebuilt from the queue name, which still holds the original query.
    queues.remove(stripQueryParams(URI.create(sender.getName())));
  }

  /**
   * Wraps a request for synchronous receive. Replies are dropped.
   */
  private static class MemoryCappedSyncronousMessageHandle implements SyncronousMessageHandle {
    private PlatformMessage request = null;

    public MemoryCappedSyncronousMessageHandle(PlatformMessage requestMessage) {
      this.request = requestMessage;
    }

    public PlatformMessage getRequestMessage() {
      return request;
    }

    public void handleReplyMessage(PlatformMessage msg) {
      // replies are not handled by this transport
    }
  }

  @Override
  public Collection<PlatformMessage> messages(URI uri) {
    // Looks up the URI without stripping, so a URI that still carries a query string finds
    // nothing. The result is a copy, or an empty list for an unknown URI.
    MemoryCappedQueue queue = queues.get(uri);
    if (queue != null) {
      return new ArrayList<PlatformMessage>(queue.asList());
    } else {
      return new ArrayList<PlatformMessage>();
    }
  }

  @Override
  public Collection<URI> uris() {
    // Returns the live key view of the concurrent map, so it changes as queues are created and
    // stopped.
    return queues.keySet();
  }

  public long getMegabytesAvailableForQueues() {
    return megabytesAvailableForQueues;
  }

  public void setMegabytesAvailableForQueues(long megabytesAvailableForQueues) {
    this.megabytesAvailableForQueues = megabytesAvailableForQueues;
  }
  
  public void setConnector(BradatoConnector<?, ?> conn) {
    // Unchecked cast. A connector with other type arguments is accepted here and fails only later
    // when used.
    this.connector = (BradatoConnector<MemoryCappedQueue, MemoryCappedQueue>)conn;
  }

  public void setDefaultQueueSize(int size) {
  }
}
