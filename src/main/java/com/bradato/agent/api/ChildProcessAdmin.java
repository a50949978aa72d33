package com.bradato.agent.api;

/**
 * Administration of a process started by an agent that runs no agent listener of its own (see
 * {@link com.bradato.agent.client.AbstractAgentChild}): the agent asks it whether the process has
 * started up and tells it to shut the process down.
 */
public interface ChildProcessAdmin {

    /** @return true once the process answers, false while it is starting or unreachable */
    boolean isInitialized();

    /**
     * Asks the process to shut down.
     *
     * @param immediate true to stop without waiting for work in progress
     * @throws Exception when the process can not be reached
     */
    void shutdown(boolean immediate) throws Exception;
}
