/*
 * Routes search, stream and plain messages from a dispatcher to engine replicas grouped by
 * partition, trying engines in the same JVM before opening network sessions. Replica membership
 * arrives through Curator child events, and each event adds or removes the replica both in its own
 * partition endpoint and in one shared broadcast endpoint, which wakes threads waiting on either.
 * start fills the map from component name to colocated engine, and until it runs no colocated
 * engine is ever found. setNumPartitions sizes the endpoint array that events and default routing
 * rely on. A request's custom route property can redirect it to the broadcast endpoint.
 */
package com.bradato.platform.engine.query;

import com.bradato.client.streaming.StreamClosedException;
import com.bradato.client.streaming.StreamMode;
import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.client.streaming.StreamedResponseClient;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineMode;
import com.bradato.platform.engine.ObjectRequest;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;

/**
 * Routing to all partitions.
 * Use this router when all queries should be sent to all partitions.
 */
public class QueryDispatcherRouter extends QueryRouter {
    /**
     * Shared zero-length array, used both as the starting value and whenever the partition count
     * is set to zero, so no allocation is needed.
     */
    private static final QueryEndPoint[] EMPTY_PARTITIONS = new QueryEndPoint[0];
    /**
     * getLocalEngines walks replicas once per mode in this order, so colocated read-only engines
     * come before read-write ones in its result; replicas in any other mode are never chosen.
     */
    private static final EngineMode[] ENGINE_MODE_PRIORITY = { EngineMode.READONLY, EngineMode.READWRITE };
    /**
     * Boolean request property, false by default; when true, search attaches a timing breakdown as
     * feedback under this key.
     */
    public static final String ENGINE_STATISTICS_PROPERTY = "engine.statistics";
    /**
     * Request property checked by getPartitions; only the exact value below switches routing, and
     * any other value falls through to getRouting.
     */
    public static final String ENGINE_CUSTOM_ROUTE_PROPERTY = "engine.customroute";
    public static final String CUSTOM_ROUTE_BROADCAST = "broadcast";

    /**
     * Set by start; it is installed as the logger component name while childEvent runs and used as
     * the source name for feedback and channel lookup.
     */
    private String componentName = "";
    /**
     * Collects every registered replica of every partition, keyed by name, so handleMessage and
     * the named waitForSearch see all engines whatever their partition.
     */
    private final QueryEndPoint broadcast = new QueryEndPoint(QueryEndPoint.BROADCAST_ID);
    /**
     * Indexed by partition id; childEvent ignores replicas whose partition lies outside this
     * array.
     */
    private QueryEndPoint[] partitions = EMPTY_PARTITIONS;
    /**
     * Keyed by component name, but looked up with a replica's qualified name, so a replica counts
     * as local only when those two strings match.
     */
    private final Map<String, BradatoEngine> engineMap = new HashMap<>();

    public int getNumPartitions() {
        return partitions.length;
    }

    @Override
    public void setNumPartitions(int value) {
        // Zero reuses the shared empty array; an unchanged count keeps the existing endpoints and
        // their replicas; any other count replaces every endpoint with an empty one, e.g. going
        // from 3 to 4 drops all earlier registrations.
        if (value < 0) {
            throw new IllegalArgumentException("numPartitions must be >= 0");
        } else if (value == 0) {
            partitions = EMPTY_PARTITIONS;
        } else if (value != partitions.length) {
            partitions = new QueryEndPoint[value];
            for (int partId = 0; partId < value; ++partId) {
                partitions[partId] = new QueryEndPoint(partId);
            }
        }
    }

    @Override
    public void waitForSearch() throws InterruptedException {
        // wait for each partition to register an endpoint
        final QueryEndPoint[] array = partitions;
        // Iterates a local copy of the field, so a concurrent resize cannot switch arrays
        // mid-loop; with zero partitions it returns at once.
        for (final QueryEndPoint partition: array) {
            synchronized (partition) {
                while (partition.getReplicas().length == 0) {
                    // The one-second timed wait re-checks the count even if a notify is missed;
                    // add notifies on this same monitor. There is no overall deadline, so this
                    // returns only when every partition has at least one replica.
                    partition.wait(1000L); // may be interrupted
                }
            }
        }
    }

    @Override
    public boolean waitForSearch(String engine, long timeout) throws InterruptedException {
        boolean result = false;

        // A null engine name returns false without waiting.
        if (engine != null) {
            synchronized (broadcast) {
                long totalTime = 0;
                // totalTime adds the real elapsed time of each round, including early wakeups from
                // unrelated adds; e.g. timeout 5000 and a wakeup after 1200 ms with no match
                // leaves 3800 ms for the next wait. A timeout of zero or less returns false
                // without looking at the replicas.
                while (totalTime < timeout) {
                    final long startTime = System.currentTimeMillis();
                    for (final EngineDef replica: broadcast.getReplicas()) {
                        if (engine.equals(replica.getName())) {
                            result = true;
                            break;
                        }
                    }
                    if (result) {
                        break;
                    }
                    // The loop condition keeps the argument above zero, so this never becomes
                    // wait(0), which would block with no limit.
                    broadcast.wait(timeout - totalTime); // may be interrupted
                    totalTime += System.currentTimeMillis() - startTime;
                }
            }
        }

        return result;
    }

    @Override
    public synchronized void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
        final String previousComponent = BradatoLogger.getComponentNameHandle().get();
        try {
            BradatoLogger.getComponentNameHandle().set(componentName);
    
            // A null definition, or a partition outside 0 to partitions.length - 1, is ignored
            // entirely, so such a replica never reaches the broadcast endpoint either.
            final EngineDef replica = EngineDef.valueOf(event.getData());
            if (replica != null) {
                final int partitionIndex = replica.getPartition();
                if ((partitionIndex >= 0) && (partitionIndex < partitions.length)) {
                    final QueryEndPoint partition = partitions[partitionIndex];
                    // Other event types are not handled. An update is registered like an add, and
                    // since endpoints key replicas by name the new definition replaces the old
                    // one.
                    switch (event.getType()) {
                        case CHILD_ADDED:
                            register(partition, replica);
                            break;
                        case CHILD_UPDATED:
                            register(partition, replica);
                            break;
                        case CHILD_REMOVED:
                            unregister(partition, replica);
                            break;
                    }
                } // if
            } // if
        } finally {
            BradatoLogger.getComponentNameHandle().set(previousComponent);
        }
    }

    /**
     * Partition first, then broadcast; each add rebuilds that endpoint's sorted replica array and
     * wakes its waiters.
     */
    private void register(final QueryEndPoint partition, EngineDef replica) {
        log.info("Registered query engine '%s' for partition %s", 
                 new Object[] { replica.getName(), 
                                replica.getPartition() });
        partition.add(replica);
        broadcast.add(replica); // compiles replica array
    }

    /**
     * Removal is by name only; a name not held by an endpoint leaves it unchanged and wakes nobody
     * there.
     */
    private void unregister(final QueryEndPoint partition, final EngineDef replica) {
        log.info("Unregistered query engine '%s' for partition %s", 
                 new Object[] { replica.getName(), 
                                replica.getPartition() });
        partition.remove(replica.getName());
        broadcast.remove(replica.getName()); // compiles replica array
    }

    @Override
    public void start(String name) throws BradatoException {
        componentName = name;

        // build engine map
        engineMap.clear();
        // clear drops entries from an earlier start; a later engine with the same component name
        // replaces an earlier one.
        for (final BradatoEngine engine: engines) {
            engineMap.put(engine.getComponentName(), engine);
        }
    }

    /**
     * Returns an array of routes to search based on a query request.
     *
     * A request with the custom route property set to broadcast is sent to
     * the broadcast end point. Otherwise the routing is taken from
     * {@link #getRouting(QueryRequest)}, which subclasses may override.
     *
     * @param request -
     *   Query request to translate into an endpoint
     * @return
     *   Array of query endpoints to search.
     *   If empty, the request is not routed to any end points.
     */
    public final QueryEndPoint[] getPartitions(QueryRequest request) {
        final String customRoute = request.getProperty(ENGINE_CUSTOM_ROUTE_PROPERTY, (String)null);
        if ((customRoute != null) && customRoute.equals(CUSTOM_ROUTE_BROADCAST)) {
            // A new single-element array each call; because it has one element, search and stream
            // still try colocated engines against the broadcast replicas.
            return new QueryEndPoint [] { broadcast };
        } else {
            return getRouting(request);
        }
    }

    /**
     * Default routing returns the shared partitions array itself; overrides may return a subset,
     * or an empty array to filter the query out.
     */
    protected QueryEndPoint[] getRouting(QueryRequest request) {
        return partitions;
    }

    /**
     * Random non-negative value below Integer.MAX_VALUE, handed to each QuerySession created
     * below.
     */
    private int loadBalance() {
        return ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
    }

    /**
     * Returns a list of local engines to try 
     *
     * @param routing - the routing partition to search
     * @return
     *   A list of local engines in priority order, or null if there are none
     */
    private List<BradatoEngine> getLocalEngines(QueryEndPoint routing) {
        // Stays null, rather than an empty list, when no replica maps to a colocated engine; every
        // caller tests for null.
        List<BradatoEngine> local = null;

        final EngineDef[] replicas = routing.getReplicas();
        if (replicas.length != 0) {
            // A random start spreads load: with 3 replicas and start 2, each mode pass visits
            // indices 2, 0, 1, wrapping with the modulo.
            final int startEngine = ThreadLocalRandom.current().nextInt(0, replicas.length);
            // try and get an engine, in priority order
            for (EngineMode mode: ENGINE_MODE_PRIORITY) {
                // offset position in replicas
                // wrap around replicas to 0 based index
                for (int i = 0; i < replicas.length; ++i) {
                    final EngineDef replica = replicas[(startEngine + i) % replicas.length];
                    if (replica.getMode() == mode) {
                        final BradatoEngine engine = engineMap.get(replica.getQualifiedName());
                        if (engine != null) {
                            if (local == null) {
                                // create lazily
                                local = new ArrayList<>(replicas.length);
                            }
                            local.add(engine);
                        }
                    }
                } // for
            } // for
        } // if

        return local;
    }

    @Override
    public QueryResponse search(QueryResponse message) throws BradatoException {
        try {
            // May be the partition array, the broadcast endpoint or whatever a subclass chooses.
            final QueryEndPoint[] routing = getPartitions(message.getQueryRequest());

            // a empty list indicates the query is filtered from all endpoints
            if (routing.length == 0) {
                // The message is returned unchanged, with no search run.
                return message;
            }

            return this.search(message, routing);
        } catch (BradatoException e) {
            // log search errors, with stack traces except for timeouts and offline engines
            if (e.getErrorCode() == SearchEngineError.ENGINE_OFFLINE) {
                // Offline engines and timeouts are logged without a stack trace; every other error
                // code includes it. All are rethrown unchanged.
                log.error(e.getErrorCode(), "Dispatcher Search Error: %s", new Object[] { e.getMessage() });
            } else if (e.getErrorCode() == SearchEngineError.SEARCH_TIMEOUT) {
                log.error(e.getErrorCode(), "Dispatcher Search Error: %s", new Object[] { e.getMessage() });
            } else {
                log.error(e.getErrorCode(), e, "Dispatcher Search Error: %s", new Object[] { e.getMessage() });
            }
            throw e;
        }
    }

    @Override
    public PlatformMessage handleMessage(PlatformMessage message) throws BradatoException {
        // check if search is colocated
        if (engines.length != 0) {
            // Only the broadcast endpoint is consulted; the loop returns the first local engine's
            // result, so the other local engines are not tried even if that call throws.
            final List<BradatoEngine> localEngines = getLocalEngines(broadcast);
            if (localEngines != null) {
                for (final BradatoEngine engine: localEngines) {
                    return engine.handleMessage(message);
                }
            }
        }

        // Remote fallback posts to one randomly chosen replica with no retry on failure.
        final EngineDef[] replicas = broadcast.getReplicas();
        if (replicas.length != 0) {
            // pick a random replica
            final int startEngine = ThreadLocalRandom.current().nextInt(0, replicas.length);
            EngineDef replica = replicas[startEngine];

            final ObjectRequest request = new ObjectRequest(client);
            try {
                // send the request
                final Object response = request.post(replica.getEngineUri(), message);
                // Any other response, including null, becomes an ENGINE_ERROR naming the replica.
                if (response instanceof PlatformMessage) {
                    // return the response
                    return (PlatformMessage)response;
                } else {
                    throw new BradatoException(SearchEngineError.ENGINE_ERROR,
                                               "Received invalid response from engine %s: %s",
                                               new Object[] { replica.getName(), response });
                }
            } catch (BradatoException e) {
                // bradato exceptions (i.e. validation)
                throw e;
            } catch (Throwable e) {
                // engine IO exceptions
                throw new BradatoException(SearchEngineError.ENGINE_ERROR, e,
                                           "Failed to send message to engine %s",
                                           new Object[] { replica.getName() });
            }
        }
        // Reached only when the broadcast endpoint holds no replicas at all.
        throw new BradatoException(SearchEngineError.ENGINE_OFFLINE, 
                                   "No online endpoints available for message: %s",
                                   new Object[] { message });
    }

    /**
     * The colocated shortcut applies only to single-endpoint routing; a null from trySearch lets
     * the next local engine try, and if all return null the IO path runs.
     */
    private QueryResponse search(final QueryResponse message, QueryEndPoint[] routing) throws BradatoException {
        // check if search is colocated
        if ((routing.length == 1) && (engines.length != 0)) {
            final List<BradatoEngine> localEngines = getLocalEngines(routing[0]);
            if (localEngines != null) {
                for (final BradatoEngine engine: localEngines) {
                    final QueryResponse response = engine.trySearch(message);
                    if (response != null) {
                        return response;
                    }
                }
            }
        }

        // use IO layer
        try {
            // The selector is borrowed from the client and given back in the outer finally; the
            // session is closed in the inner finally even on failure, while release runs only on
            // success.
            final Selector selector = client.getSelector();
            try {
                final QuerySession session = new QuerySession(client, selector, message.getQueryRequest(), routing, loadBalance());
                try {
                    // get connections
                    final long startTime = System.currentTimeMillis();
                    session.connect(getConnectTimeout(), getMaxConnectTimeout());

                    // get online channels
                    final long searchTimeStart = System.currentTimeMillis();
                    // Time from here to facetTimeStart, covering channel setup and the facet
                    // round, is reported as search time.
                    final QueryChannel[] online = session.getChannels(message, componentName);

                    // start a session on the connections
                    session.startSession(online);

                    // send search
                    session.select(online, QueryState.FACET);

                    // wait for the search to complete
                    final long facetTimeStart = System.currentTimeMillis();
                    // The result set is built and dispatched between the FACET and FACETS_DONE
                    // rounds; the states advance FACET, FACETS_DONE, then DONE.
                    final ResultSet docs =  SearchUtils.getResultSet(message.getQueryRequest(), online);
                    docs.dispatch(online);
                    session.select(online, QueryState.FACETS_DONE);

                    // request documents
                    final long resultTimeStart = System.currentTimeMillis();
                    // Documents are requested only after every channel has reached FACETS_DONE.
                    for (int i = 0; i < online.length; ++i) {
                        online[i].requestDocuments();
                    }

                    // wait for results
                    session.select(online, QueryState.DONE);
                    final long resultTimeEnd = System.currentTimeMillis();

                    // populate the message
                    SearchUtils.setFacets(message, online);
                    message.setSearchTime(facetTimeStart - searchTimeStart);
                    message.setResultTime(resultTimeEnd - resultTimeStart);
                    message.setHighlightTime(SearchUtils.getHighlightTime(online));
                    // The same message object is filled in place and returned at the end.
                    message.setDocuments(docs.collect(online));

                    // create statistics feedback
                    final long endTime = System.currentTimeMillis();
                    final boolean stats = message.getQueryRequest().getProperty(ENGINE_STATISTICS_PROPERTY, false);
                    if (stats) {
                        final QueryExplain explain = new QueryExplain();
                        // With startTime 0, searchTimeStart 40, facetTimeStart 140,
                        // resultTimeStart 160, resultTimeEnd 260 and endTime 270, this reports
                        // connect 40, search 100, facet 20, result 100 and total 270.
                        explain.addTimeMillis("connect-time", (searchTimeStart - startTime));
                        explain.addTimeMillis("search-time", (facetTimeStart - searchTimeStart));
                        explain.addTimeMillis("facet-time", (resultTimeStart - facetTimeStart));
                        explain.addTimeMillis("result-time", (resultTimeEnd - resultTimeStart));
                        explain.addTimeMillis("total-time", (endTime - startTime));
                        explain.add("engines", session.explain());
                        message.addFeedback(componentName, ENGINE_STATISTICS_PROPERTY, explain.toString());
                    } // if

                    // add session specific feedback
                    session.addFeedback(message, componentName);

                    // release the session when everything is finished
                    session.release();
                } finally {
                    session.close();
                }
            } finally {
                client.release(selector);
            }
        } catch (ProtocolException e) {
            // Only the message text is kept; the ProtocolException itself is not attached as the
            // cause.
            throw new BradatoException(SearchEngineError.PROTOCOL_ERROR, 
                                       "Protocol error: %s", new Object[] { e.getMessage() });
        } catch (BradatoIOException e) {
            // Wrapped platform errors are unwrapped so callers see the inner BradatoException.
            throw e.getBradatoException();
        } catch (BradatoRuntimeException e) {
            throw e.getBradatoException();
        } catch (IOException e) {
            // Remaining IO and runtime failures become ENGINE_ERROR with the cause attached.
            throw new BradatoException(SearchEngineError.ENGINE_ERROR, e, 
                                       "Multinode search failed: %s", new Object[] { e.getMessage() });
        } catch (RuntimeException e) {
            throw new BradatoException(SearchEngineError.ENGINE_ERROR, e, 
                                       "Multinode search failed: %s", new Object[] { e.getMessage() });
        }

        return message;
    }

    @Override
    public void stream(QueryResponseStream context, QueryRequest request) throws BradatoException {
        final QueryEndPoint[] routing = getPartitions(request);

        // check if search is colocated
        if ((routing.length == 1) && (engines.length != 0)) {
            final List<BradatoEngine> localEngines = getLocalEngines(routing[0]);
            if (localEngines != null) {
                for (final BradatoEngine engine: localEngines) {
                    // true means the local engine has written the whole response to the context,
                    // so no network session is opened.
                    if (engine.trySearch(context, request)) {
                        return;
                    }
                }
            }
        }

        final StreamRequestInfo info = context.getStreamRequest();
        // A fresh response collects channel status for the streamed path, since the caller passes
        // only a request.
        final QueryResponse response = new QueryResponse(request);
        try {
            final Selector selector = client.getSelector();
            try {
                final QuerySession session = new QuerySession(client, selector, request, routing, loadBalance());
                try {
                    // get connections
                    session.connect(info, getConnectTimeout(), getMaxConnectTimeout());

                    // get online channels
                    final QueryChannel[] online = session.getChannels(response, componentName);

                    // start a session on the connections
                    session.startSession(online);

                    // send stream
                    session.select(online, QueryState.STREAM);

                    // wait for stream start
                    final StreamedResponseClient[] clients = session.getStreams(online, info);
                    // Each client forwards its pings to the context before its stream is started.
                    for (final StreamedResponseClient client : clients) {
                        // pings are handled by the stream context
                        client.setPingHandler(context);
                        client.initStream();
                    }
                    
                    // handle mode none - don't return documents, only facets and count
                    if (info.getDocumentMode() != StreamMode.NONE) {
                        // merge documents
                        StreamUtils.mergeDocuments(context, request, clients);
                    }
                    
                    // Runs after document merging and before facet merging, so facets are read
                    // from freshly opened streams.
                    for (final StreamedResponseClient client: clients) {
                        client.initStream();  // close the existing stream if open and open a new one for the next request
                    }

                    // Facets are merged only when the stream request asks for them.
                    if (info.isStreamFacets()) {
                        StreamUtils.mergeFacets(context, request, clients);
                    }
                    
                    // The final response, built from the per-client results, is written through
                    // the context.
                    context.writeQueryResponse(StreamUtils.getQueryResponse(response, clients));
                    
                    // release the session when everything is finished
                    session.release();
                } finally {
                    session.close();
                }
            } finally {
                client.release(selector);
            }
        } catch (ProtocolException e) {
             throw new BradatoException(SearchEngineError.PROTOCOL_ERROR, 
                                        "Protocol error: %s", new Object[] { e.getMessage() });
        } catch (BradatoIOException e) {
            throw e.getBradatoException();
        } catch (BradatoRuntimeException e) {
            throw e.getBradatoException();
        } catch (StreamClosedException e) {
            // A stream closed from the receiving side is logged at debug and swallowed, so the
            // method returns normally.
            log.debug("Connection closed while streaming response");
        } catch (IOException e) {
            // IO errors recognised as connection errors are likewise swallowed; all other IO
            // errors become ENGINE_ERROR.
            if (!LuceneUtils.isConnectionError(e)) {
                throw new BradatoException(SearchEngineError.ENGINE_ERROR, e,
                                           "Streaming search failed: %s", new Object[] { e.getMessage() });
            } else {
                log.debug("Connection closed while streaming response");
            }
        } catch (RuntimeException e) {
            throw new BradatoException(SearchEngineError.ENGINE_ERROR, e,
                                       "Streaming search failed: %s", new Object[] { e.getMessage() });
        }
    }
}
