package com.bradato.agent.model;

import java.io.Serializable;

/**
 * The state of a process started by an agent: whether it has finished starting up, and whether
 * it has ended, with its exit code.
 */
public class ProcessStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean initialized;
    private final boolean dead;
    private final Integer exitCode;

    public ProcessStatus(boolean initialized, boolean dead, Integer exitCode) {
        this.initialized = initialized;
        this.dead = dead;
        this.exitCode = exitCode;
    }

    /** @return true once the process reports that it has started up */
    public boolean isInitialized() {
        return initialized;
    }

    /** @return true once the process has ended */
    public boolean isDead() {
        return dead;
    }

    @Override
    public String toString() {
        // dead is checked first, so a process that ended shows its exit code even if it had
        // initialized. The exit code may be null.
        return dead ? "dead (exit code " + exitCode + ")" : initialized ? "initialized" : "starting";
    }
}
