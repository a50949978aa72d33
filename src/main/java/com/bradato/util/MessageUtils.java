package com.bradato.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.MessageHistory;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.transport.ClientTransport;
import com.bradato.transport.ClientTransportRegistry;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends messages to endpoint URIs through the transport of their scheme (see
 * {@link ClientTransportRegistry}), and names queues: a name without a scheme is a queue of the
 * default transport ("avm" in a node), so <code>ingest</code> is <code>avm://ingest</code>.
 */
public final class MessageUtils {

    /** The transports of the platform itself, as opposed to outside protocols such as http. */
    private static final Set<String> PLATFORM_PROTOCOLS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("avm", "mavm", "node", "lb")));

    /**
     * Read on every call, so a change affects every later name resolution and send.
     */
    private static volatile String defaultTransportProtocol = "avm";

    private MessageUtils() {
    }

    public static String getDefaultTransportProtocol() {
        return defaultTransportProtocol;
    }

    public static void setDefaultTransportProtocol(String protocol) {
        defaultTransportProtocol = protocol;
    }

    /**
     * Sends a message and waits for the reply.
     *
     * @param uri the endpoint, or a queue name of the default transport
     * @return the reply, or null if the endpoint gives none
     */
    public static PlatformMessage send(PlatformMessage msg, String uri) throws BradatoException {
        return send(msg, uri, true);
    }

    /**
     * Sends a message.
     *
     * @param ackImportant true to wait for the endpoint's reply; false to hand the message over
     *        as {@link #dispatch(PlatformMessage, String)} does and return null
     * @return the reply, or null
     */
    @SuppressWarnings("unchecked")
    public static PlatformMessage send(PlatformMessage msg, String uri, boolean ackImportant) throws BradatoException {
        // Without ack, any reply from the endpoint is dropped and null is returned.
        if (!ackImportant) {
            dispatch(msg, uri);
            return null;
        }
        URI target = toUri(uri);
        // The sender is only ever passed back to the same transport that made it, so the unchecked
        // type always matches.
        ClientTransport<Object> transport = (ClientTransport<Object>) transport(target);
        // The second argument is true here and false in dispatch.
        Object sender = transport.createSender(target, true);
        return transport.sendMessage(msg, sender);
    }

    /** Hands a message to the endpoint without waiting for it to be processed. */
    @SuppressWarnings("unchecked")
    public static void dispatch(PlatformMessage msg, String uri) throws BradatoException {
        URI target = toUri(uri);
        ClientTransport<Object> transport = (ClientTransport<Object>) transport(target);
        Object sender = transport.createSender(target, false);
        transport.dispatchMessage(msg, sender);
    }

    /**
     * @param name a queue name or URI
     * @param protocol the scheme for a name without one, null for the default transport
     * @return the URI of the queue
     */
    public static String getQueueURI(String name, String protocol) {
        // Null is returned as is. Any name containing "://" anywhere is taken as a complete URI.
        if (name == null || name.contains("://")) {
            return name;
        }
        return (protocol != null ? protocol : defaultTransportProtocol) + "://" + name;
    }

    /** @return true if the URI (or bare queue name) is an endpoint of the default transport */
    public static boolean usesDefaultTransport(String uri) {
        String scheme = scheme(uri);
        // A bare name, with no scheme, counts as the default transport.
        return scheme == null || scheme.equals(defaultTransportProtocol);
    }

    /** @return true if the default transport has a queue for the URI in this process */
    public static boolean isDefaultTransportQueuePresent(String uri) {
        ClientTransport<?> transport = ClientTransportRegistry.getClientTransport(defaultTransportProtocol);
        if (transport == null) {
            return false;
        }
        try {
            // Any failure to build or find the sender means the queue is not present.
            return transport.getSender(URI.create(getQueueURI(uri, defaultTransportProtocol))) != null;
        } catch (TransportException | IllegalArgumentException e) {
            return false;
        }
    }

    /** @return true if the name is a URI of one of the platform's own transports */
    public static boolean usesAieTransportProtocol(String name) {
        String scheme = name == null || !name.contains("://") ? null : scheme(name);
        // The default transport counts even when it is not one of the listed protocols.
        return scheme != null && (PLATFORM_PROTOCOLS.contains(scheme) || scheme.equals(defaultTransportProtocol));
    }

    /** @return true if the message's history shows it went through the component */
    public static boolean hasVisitedComponent(PlatformMessage msg, String fullComponentName) {
        if (msg == null || msg.getMessageHistory() == null) {
            return false;
        }
        for (MessageHistory h : msg.getMessageHistory()) {
            // A history entry with a null component never matches. A null fullComponentName throws
            // NullPointerException.
            if (fullComponentName.equals(h.getComponent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param prefix the logger name prefix, null for "Bradato.MessageLog"
     * @param componentName the qualified name of the component
     * @return the logger that traces the messages of a component
     */
    public static BradatoLogger getMessageLogger(String prefix, String componentName) {
        return BradatoLogger.getLogger((prefix != null ? prefix : "Bradato.MessageLog") + "." + componentName);
    }

    private static URI toUri(String uri) throws TransportException {
        try {
            // A null uri passes through getQueueURI and makes URI.create throw
            // NullPointerException. It is reported as a missing endpoint like any malformed one.
            return URI.create(getQueueURI(uri, null));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new TransportException(TransportError.ENDPOINT_DOES_NOT_EXIST, e, "Invalid endpoint %s", uri);
        }
    }

    private static ClientTransport<?> transport(URI uri) throws TransportException {
        // The lookup uses the scheme as written, so a differently cased scheme finds no transport.
        ClientTransport<?> transport = ClientTransportRegistry.getClientTransport(uri.getScheme());
        if (transport == null) {
            throw new TransportException(TransportError.ENDPOINT_DOES_NOT_EXIST, "No transport for %s; it might not be started yet or may have been shut down", uri);
        }
        return transport;
    }

    private static String scheme(String uri) {
        if (uri == null) {
            return null;
        }
        int idx = uri.indexOf("://");
        // Text that starts with "://" has no scheme.
        return idx > 0 ? uri.substring(0, idx) : null;
    }
}
