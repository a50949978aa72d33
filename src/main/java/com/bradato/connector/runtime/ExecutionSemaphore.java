package com.bradato.connector.runtime;

import java.util.concurrent.Semaphore;

/**
 * Limits how many connectors run at once: a run acquires a permit before it starts and releases
 * it when it ends.
 */
public interface ExecutionSemaphore {

    void acquire() throws InterruptedException;

    void release();

    /**
     * A semaphore of this process.
     */
    class JavaSemaphore implements ExecutionSemaphore {
        private final Semaphore semaphore;

        public JavaSemaphore(Semaphore semaphore) {
            this.semaphore = semaphore;
        }

        @Override
        public void acquire() throws InterruptedException {
            // Blocks until a permit is free; an interrupt ends the wait with InterruptedException
            // and takes no permit.
            semaphore.acquire();
        }

        @Override
        public void release() {
            semaphore.release();
        }
    }
}
