/*
 * Jetty thread pool that creates its worker threads inside one thread group, named when the pool
 * is constructed.
 */
package com.bradato.platform.transport;

import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class AieQueuedThreadPool extends QueuedThreadPool {
    private final ThreadGroup tg;
    
    public AieQueuedThreadPool(String threadGroupName) {
        super();
        tg = new ThreadGroup(threadGroupName);
    }    
  
    public AieQueuedThreadPool(String threadGroupName, int maxThreads) {
        super(maxThreads);
        tg = new ThreadGroup(threadGroupName);
    }

    /**
     * Overrides Jetty's thread factory hook so that every pool thread joins that group.
     */
    protected Thread newThread(Runnable runnable) {        
        Thread t = new Thread(tg, runnable);        
        return t;
    }   
}
