package com.bradato.connector;

import com.bradato.sdk.BradatoException;

/**
 * The part of a connector that crawls a source and publishes what it finds. A scanner is a bean:
 * the connector's scanner properties are set on it before it starts.
 */
public interface Scanner {

    /**
     * Crawls the source, sending documents to the publisher, and returns when the crawl is done or
     * the publisher was stopped.
     */
    void start(MessagePublisher publisher) throws BradatoException;

    /**
     * @return whether the scanner keeps state between runs and publishes only what changed since
     *         the last one
     */
    boolean isIncremental();

    /**
     * Forgets the state kept between runs, so that the next run crawls everything again.
     */
    void reset() throws BradatoException;
}
