package com.bradato.app.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A batch of a {@link CoordinatedCommandQueue} failed: which command failed and what the workers
 * threw.
 */
public class CommandQueueException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int commandIdx;
    private final List<Exception> workerExceptions;

    /**
     * @param id the id of the batch
     * @param commandIdx the position in the batch of the command that failed
     * @param workerExceptions what the workers threw
     */
    public CommandQueueException(String id, int commandIdx, List<Exception> workerExceptions) {
        // The message and the cause come from the first worker exception only. With an empty list
        // there is no cause, and the message stops after the count, e.g. "Command 2 of batch b1
        // failed on 0 worker(s)".
        super(String.format("Command %d of batch %s failed on %d worker(s)%s", commandIdx, id, workerExceptions.size(),
            workerExceptions.isEmpty() ? "" : ": " + workerExceptions.get(0).getMessage()),
            workerExceptions.isEmpty() ? null : workerExceptions.get(0));
        this.commandIdx = commandIdx;
        // This is a read-only copy, so later changes to the caller's list do not show here.
        this.workerExceptions = Collections.unmodifiableList(new ArrayList<Exception>(workerExceptions));
    }

    public int getCommandIdx() {
        return commandIdx;
    }

    public List<Exception> getWorkerExceptions() {
        return workerExceptions;
    }
}
