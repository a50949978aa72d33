package com.bradato.connector.runtime;

import com.bradato.connector.MessagePublisher;

/**
 * A publisher that the connector runtime can pause, resume and stop while its scanner runs.
 */
public interface PauseableMessagePublisher extends MessagePublisher {

    /**
     * Makes the scanner's next publish wait until {@link #resume()}.
     */
    void pause();

    /**
     * Lets a publish that waits after pause() go on.
     */
    void resume();

    /**
     * True after pause() until resume().
     */
    boolean isPaused();

    /**
     * Ends the crawl: the scanner's next publish fails and {@link #isStopped()} is true.
     */
    void stop();

    /**
     * @return the number of documents published so far
     */
    long getDocumentsPublished();
}
