package com.bradato.util;

/**
 * Where the node's messaging stands in its life: stopped, starting, started, in safe shutdown
 * (no new messages are taken while those in flight drain), in shutdown, shut down. The node moves
 * it along; transports and components ask it whether to take, deliver or drop messages.
 */
public class MessageLifecycleState {

    /**
     * The declaration order matters. isInSafeShutdown compares positions, so every state after
     * IN_SAFE_SHUTDOWN counts as refusing.
     */
    private enum State {
        STOPPED, STARTING, STARTED, IN_SAFE_SHUTDOWN, IN_SHUTDOWN, SHUTDOWN
    }

    /**
     * Volatile so transitions made on the node's thread are seen by transport threads. The setters
     * do not check the current state.
     */
    private volatile State state = State.STOPPED;

    public void starting() {
        state = State.STARTING;
    }

    public void started() {
        state = State.STARTED;
    }

    public void inSafeShutdown() {
        state = State.IN_SAFE_SHUTDOWN;
    }

    public void inShutdown() {
        state = State.IN_SHUTDOWN;
    }

    public void shutdown() {
        state = State.SHUTDOWN;
    }

    public boolean isStarting() {
        return state == State.STARTING;
    }

    /** @return true while messages are delivered: when started and while a safe shutdown drains */
    public boolean isStarted() {
        // Read once so that both tests see the same state.
        State s = state;
        return s == State.STARTED || s == State.IN_SAFE_SHUTDOWN;
    }

    /** @return true from the start of a safe shutdown on: new messages are refused */
    public boolean isInSafeShutdown() {
        return state.compareTo(State.IN_SAFE_SHUTDOWN) >= 0;
    }

    public boolean isInShutdown() {
        return state == State.IN_SHUTDOWN;
    }

    public boolean isShutdown() {
        return state == State.SHUTDOWN;
    }

    @Override
    public String toString() {
        // Gives, for example, "in safe shutdown".
        return state.name().toLowerCase().replace('_', ' ');
    }
}
