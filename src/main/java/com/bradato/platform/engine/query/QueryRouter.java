package com.bradato.platform.engine.query;

import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.QueryDispatcher;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.util.BradatoLogger;

import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for query router instances. Routers provide a single interface
 * between a dispatcher and an query engine.
 */
public abstract class QueryRouter implements PathChildrenCacheListener {
    /**
     * The logger is named after the dispatcher class, so all router output appears under the
     * dispatcher.
     */
    protected final BradatoLogger log = BradatoLogger.getLogger(QueryDispatcher.class);

    /**
     * The default amount of time before we consider an endpoint invalid is set to 1 second
     */
    public static final long DEFAULT_CONNECT_TIMEOUT = 1000L;

    /**
     * The default maximum amount of time before we consider an endpoint invalid is set to 1 minute
     */
    public static final long DEFAULT_MAX_CONNECT_TIMEOUT = 60000L;

    /**
     * Both timeouts are in milliseconds and are passed to QuerySession.connect on every search.
     * connectTimeout defaults to 1000 and maxConnectTimeout to 60000, and the setters apply no
     * bounds check.
     */
    private long connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private long maxConnectTimeout = DEFAULT_MAX_CONNECT_TIMEOUT;

    /**
     * Client for managing channels
     */
    @Autowired
    protected EngineClient client;

    /**
     * List of engines collocated with the dispatcher
     */
    @Autowired(required = false)
    protected BradatoEngine[] engines = BradatoEngine.EMPTY_ARRAY;

    /**
     * Sets the channel client used for the IO layer.
     * @param value
     *   IO Client.
     */
    public void setClient(EngineClient value) {
        this.client = value;
    }

    /**
     * Sets a list of engines collocated with the dispatcher.
     * All other engines are assumed to be in remote JVMs.
     * @param value
     *   The list of colocated dispatcher engines
     */
    public void setEngines(BradatoEngine[] value) {
        // Null is replaced by the empty array, so subclasses can test engines.length without a
        // null check.
        this.engines = (value != null) ? value : BradatoEngine.EMPTY_ARRAY;
    }

    /**
     * Gets the amount of time before we consider an endpoint invalid.
     * @return
     *   The amount of time before we consider an endpoint invalid.
     */
    public long getConnectTimeout() {
        return this.connectTimeout;
    }

    /**
     * Sets the amount of time before we consider an endpoint invalid.
     * @param value
     *   The amount of time before we consider an endpoint invalid.
     */
    public void setConnectTimeout(long value) {
        this.connectTimeout = value;
    }


    /**
     * Gets the maximum amount of time before we consider an endpoint invalid.
     * @return
     *   The maximum amount of time before we consider an endpoint invalid.
     */
    public long getMaxConnectTimeout() {
        return this.maxConnectTimeout;
    }

    /**
     * Sets the maximum amount of time before we consider an endpoint invalid.
     * @param value
     *   The maximum amount of time before we consider an endpoint invalid.
     */
    public void setMaxConnectTimeout(long value) {
        this.maxConnectTimeout = value;
    }

    /**
     * Waits for all queries to be ready.
     * @throws InterruptedException
     *   The wait was interrupted.
     */
    public abstract void waitForSearch() throws InterruptedException;

    /**
     * Waits for a specific query component to be ready.
     * The return status indicates if a component if online or has timed out.
     * 
     * @param engine - the engine to wait for
     * @param timeout - timeout the wait operation in milliseconds.
     * @return <code>true</code> if the engine is online.
     * @throws InterruptedException
     *   The wait was interrupted.
     */
    public abstract boolean waitForSearch(String engine, long timeout) throws InterruptedException;

    /** 
     * Sets the number of search partitions.
     * @param value 
     *   The number of search partitions.
     */
    public abstract void setNumPartitions(int value);

    /**
     * Starts the router.
     * @param componentName 
     *   The engine name.
     * @throws BradatoException 
     *   A fatal error occurred.
     */
    public abstract void start(String componentName) throws BradatoException;

    /**
     * Sends a base message.
     * @param message 
     *   The base message.
     * @return
     *   The base message response.
     * @throws BradatoException 
     *   A fatal error occurred.
     */
    public abstract PlatformMessage handleMessage(PlatformMessage message) throws BradatoException;

    /**
     * Search a query.
     * @param response 
     *   The request and response to search.
     * @return
     *   The search response.
     * @throws BradatoException 
     *   A fatal error occurred.
     */
    public abstract QueryResponse search(QueryResponse response) throws BradatoException;
    
    /**
     * Streams a query.
     * @param context
     *   The stream request and response, this will receive events via the writeQueryResponse(...) method.
     * @param request
     *   The actual query request.
     * @throws BradatoException 
     *   A fatal error occurred.
     */
    public abstract void stream(QueryResponseStream context, QueryRequest request) throws BradatoException;
}
