package com.bradato.transport;

import com.bradato.bus.transport.Transport;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.sdk.TransportException;
import com.bradato.util.BradatoLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the transport that sends to the URIs of a scheme: the transport of the bus connector of
 * that protocol (in a node), else, for "http" and "https", an {@link HttpClientTransport} made on
 * first use and kept.
 */
public final class ClientTransportRegistry {

    private static final BradatoLogger log = BradatoLogger.getLogger(ClientTransportRegistry.class);

    private static final ConcurrentHashMap<String, ClientTransport<?>> transports = new ConcurrentHashMap<String, ClientTransport<?>>();

    private ClientTransportRegistry() {
    }

    /** @return the transport for the scheme, or null if there is none */
    public static ClientTransport<?> getClientTransport(String protocol) {
        if (protocol == null) {
            return null;
        }
        // A bus connector's transport comes before the kept HTTP one, so inside a node http goes
        // through the bus.
        Transport<?, ?> bus = BradatoConnector.getTransport(protocol);
        if (bus != null) {
            return bus;
        }
        ClientTransport<?> t = transports.get(protocol);
        if (t != null) {
            return t;
        }
        // Only http and https are made here; any other scheme without a connector gives null.
        if (HttpClientTransport.PROTOCOL.equals(protocol) || "https".equals(protocol)) {
            ClientTransport<?> http = new HttpClientTransport();
            // Two threads may race here: the transport that loses is dropped unused, and every
            // caller gets the one stored.
            ClientTransport<?> existing = transports.putIfAbsent(protocol, http);
            return existing != null ? existing : http;
        }
        return null;
    }

    /** Shuts down and forgets the HTTP client transports made here. */
    public static void resetTransports() {
        // A transport whose shutdown fails is logged, the rest are still shut down, and the map is
        // cleared anyway.
        for (ClientTransport<?> t : transports.values()) {
            try {
                t.shutdown();
            } catch (TransportException e) {
                log.ignoreException(e);
            }
        }
        transports.clear();
    }
}
