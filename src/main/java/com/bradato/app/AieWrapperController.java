package com.bradato.app;

/**
 * Interface which represents an object which controls the shutdown of an instance
 * from the wrapper
 */
public interface AieWrapperController {


    /**
     * Shut down the instance gently
     */
    void shutdown();

    /**
     * Shut down the instance immediately
     */
    void shutdownImmediately();

}
