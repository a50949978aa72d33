package com.bradato.app.config;

import com.bradato.sdk.BradatoException;

import java.io.Closeable;
import java.util.List;

/**
 * A queue through which a batch of dynamic configuration commands is run by the worker of every
 * node, all nodes agreeing on the outcome: when a command fails, the commands already run are
 * rolled back.
 */
public interface CoordinatedCommandQueue extends Closeable {

    /** Runs the commands of the queue on this node. */
    interface CommandHandler {

        /**
         * Runs one command on this node. Throwing fails the batch: the commands already executed
         * are rolled back, and waitForCompletion throws CommandQueueException.
         */
        void execute(String command) throws BradatoException;

        /** Undoes a command that was executed. */
        void rollback(String command) throws BradatoException;
    }

    /** Sets the worker that runs the commands on this node. */
    void registerWorker(CommandHandler handler);

    /**
     * Queues a batch of commands; only one batch is worked on at a time.
     *
     * @return the id of the batch
     */
    String submitWork(List<String> commands) throws BradatoException;

    /**
     * Waits until the batch has been run.
     *
     * @throws CommandQueueException if a command failed; the batch was then rolled back
     */
    void waitForCompletion(String id) throws CommandQueueException;

    /** @return true while a submitted batch has not completed */
    boolean isWorkInProgress();
}
