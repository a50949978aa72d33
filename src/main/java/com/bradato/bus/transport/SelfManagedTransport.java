package com.bradato.bus.transport;

/**
 * A transport that receives messages on its own (HTTP, node-to-node, ...) and hands them to the
 * bus through a {@link MessageEmitter}.
 */
public interface SelfManagedTransport<S, R> extends Transport<S, R> {

    /**
     * Gives the transport the emitter that every message it receives is handed to.
     */
    void setMessageEmitter(MessageEmitter emitter);
}
