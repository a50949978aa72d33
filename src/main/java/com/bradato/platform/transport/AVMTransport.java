/*
 * Provides an in-process transport for the avm protocol that keeps one AVMQueue per endpoint URI
 * in a concurrent map, and that queue serves as both sender and receiver. A receiver must be
 * created before a sender can be looked up for the same URI. Asynchronous dispatch puts messages
 * on the queue for receiver threads to take. Synchronous sends skip the queue and go straight to
 * the local receiver. Stopping either side disables the queue, empties it and drops it from the
 * map.
 */
package com.bradato.platform.transport;

import com.bradato.bus.PsbProperties;
import com.bradato.bus.transport.ManagedTransport;
import com.bradato.bus.transport.SyncronousMessageHandle;
import com.bradato.mule.ConnectorAwareTransport;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.mule.avm.BradatoMessageReceiver;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.transport.ClientTransport;
import com.bradato.util.BradatoLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class AVMTransport implements ManagedTransport<AVMQueue, AVMQueue>, ClientTransport<AVMQueue>, MonitorableTransport, ConnectorAwareTransport {

    private final BradatoLogger log = BradatoLogger.getLogger(this);
    private int defaultQueueSize = 3;

    private final ConcurrentHashMap<URI, AVMQueue> queues = new ConcurrentHashMap<URI, AVMQueue>();
    private BradatoConnector<AVMQueue, AVMQueue> connector;

    public String getProtocol() {
        return "avm";
    }

    /**
     * send(msg, endpoint) basically means put into Queue
     * receive() basically means take from Queue
     * return a modified QueueBlockingQueue that allows you to limit size
     * and provides statistics
     */
    @Override
    public AVMQueue createReceiver(URI uri) {
        log.trace("Creating receiver: %s", uri);
        // An existing queue is returned as is, so repeated calls for one URI share the same queue.
        AVMQueue queue = getSender(uri);
        if (queue != null) {
            return queue;
        }
        // The capacity of the bounded part is read from the property message.queueSize.<uri>, with
        // defaultQueueSize passed as the default. The queue name is the URI string, which
        // stopSender later parses back into the same map key.
        queue = new AVMQueue(uri.toString(), PsbProperties.getProperty("message.queueSize." + uri.toString(), defaultQueueSize));
        log.trace("Adding new queue: %s", uri);
        queues.put(uri, queue);
        return queue;
    }

    @Override
    public AVMQueue createSender(URI uri, boolean synchronous) throws TransportException {
        // Only looks the queue up, and fails with ENDPOINT_DOES_NOT_EXIST unless createReceiver
        // has already made it.
        AVMQueue queue = getSender(uri);
        if (queue == null) {
            throw new TransportException(TransportError.ENDPOINT_DOES_NOT_EXIST, "No sender found for: %s", uri);
        }
        return queue;
    }

    @Override
    public SyncronousMessageHandle receiveMessage(AVMQueue receiver) throws TransportException {
        try {
            // Blocks until a message arrives, because take never returns null.
            PlatformMessage msg = receiver.take();
            return new DefaultSyncronousMessageHandle(msg);
        } catch (InterruptedException ie) {
            // stopSender clears canPut, so an interrupt after stopping counts as shutdown and
            // yields null, while an interrupt on a live queue is an error.
            if (receiver.isCanPut()) {
                throw new TransportException(TransportError.RECEIVE_ERROR, ie, "Interrupted on receiver while not shutting down");
            }
            // don't throw an exception if we're shutting down
            return null;
        }
    }

    @Override
    public SyncronousMessageHandle receiveMessage(AVMQueue receiver, long timeout) throws TransportException {
        try {
            // The timeout is read as milliseconds, and a null from poll means it ran out with no
            // message.
            PlatformMessage tmp = receiver.poll(timeout, TimeUnit.MILLISECONDS);
            if (tmp == null) {
                return null;
            }
            return new DefaultSyncronousMessageHandle(tmp);
        } catch (InterruptedException ie) {
            if (receiver.isCanPut()) {
                throw new TransportException(TransportError.RECEIVE_ERROR, ie, "Interrupted on receiver while not shutting down");
            }
            // don't throw an exception if we're shutting down
            return null;
        } 
    }

    @Override
    public PlatformMessage sendMessage(PlatformMessage msg, AVMQueue sender) throws TransportException {
        // New synchronous sends are refused once the connector is disposing.
        if (connector.isDisposing()) {
            throw new TransportException(PlatformError.AVM_MSG_RECEIVER_ERROR,
                    "AIE is shutting down.  Failed to send msg to endpoint %s", sender.getName());
        }
        BradatoMessageReceiver<AVMQueue, AVMQueue> rec = connector.getBradatoMessageReceiver(sender.getUri());
        if (rec == null) {
            throw new TransportException(PlatformError.AVM_MSG_RECEIVER_ERROR, "Could not locate local receiver associated with endpoint %s", sender.getName());
        }
        // Synchronous send: the local receiver's stage handles the message in the calling thread,
        // as a receiver thread does, and the message does not pass through the queue.
        return rec.emit(msg, true);
    }

    @Override
    public void dispatchMessage(PlatformMessage msg, AVMQueue sender) throws TransportException {
        BradatoMessageReceiver<AVMQueue, AVMQueue> rec = connector.getBradatoMessageReceiver(sender.getUri());
        // Receiver threads are started before the put, which can block for as long as the bounded
        // part stays full, so that a consumer is there to free space.
        rec.startReceiverThreadsIfNecessary();
        try {
            sender.put(msg);
        } catch (InterruptedException ie) {
            throw new TransportException(TransportError.SEND_ERROR, ie, "Interrupted on receiver");
        }
    }

    /**
     * clear and remove a sender
     */
    @Override    
    public void stopSender(AVMQueue sender) {
        if (sender == null) {
            return;
        }
        // canPut is cleared first, so later offers are refused rather than left in a queue that is
        // about to be dropped, and receivers that are interrupted afterwards return null.
        sender.setCanPut(false);
        int qsize = sender.size();
        if (qsize > 0) {
            log.warn(TransportError.LIFECYCLE_STOP_ERROR, "queue %s with size %d cleared", sender.getName(), qsize);
        }
        sender.clear();
        // The map key is rebuilt from the name, which is the URI string that createReceiver used.
        queues.remove(URI.create(sender.getName()));
    }
    
    /**
     * clear and remove a receiver
     */
    @Override
    public void stopReceiver(AVMQueue receiver) {
        stopSender(receiver);
    }

    /**
     * get all queues
     */
    public List<AVMQueue> getQueues() {
        return new ArrayList<AVMQueue>(queues.values());
    }

    /**
     * get a particular queue
     */
    @Override
    public AVMQueue getSender(URI uri) {
        return queues.get(uri);
    }

    public void shutdown() throws TransportException {
    }

    @Override
    public void prepareReceiver(AVMQueue receiver) throws TransportException {
        // Reopens the queue for offers by setting again the canPut flag that stopSender clears.
        receiver.setCanPut(true);
    }

    @Override
    public Collection<URI> uris() {
        // This is a live view of the map's keys, not a copy.
        return queues.keySet();
    }

    @Override
    public Collection<PlatformMessage> messages(URI uri) {
        AVMQueue queue = queues.get(uri);
        if (queue != null) {
            // Returns a snapshot list with forced messages first; an unknown URI gives an empty
            // set.
            return queue.asList();
        }
        return Collections.emptySet();
    }

    public void setConnector(BradatoConnector<?, ?> conn) {
        connector = (BradatoConnector) conn;
        connector.setMaxDispatchersActive(-1);
    }

    public void setDefaultQueueSize(int size) {
        defaultQueueSize = size;
    }

}
