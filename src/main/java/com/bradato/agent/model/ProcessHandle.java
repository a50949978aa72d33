package com.bradato.agent.model;

import java.io.Serializable;

/**
 * Names a process started by an agent: the agent gives it an id when it starts the process.
 */
public class ProcessHandle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public ProcessHandle(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // id must not be null: equals and hashCode dereference it, and the constructor does not
        // check it.
        return obj instanceof ProcessHandle && id.equals(((ProcessHandle) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
