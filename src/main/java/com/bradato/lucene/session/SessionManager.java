/*
 * Runs the engine side of the query session protocol: handle reads the first message on a
 * connection and either attaches it to a live session as a secondary port, or treats it as a
 * primary port that starts a search. A primary search goes through handleQuery, which takes a
 * searcher, registers a Session, sends per-field statistics, waits for the SessionSearchRequest
 * and then runs search or stream. The sessions map, filled by register and emptied by unregister,
 * is the only state shared between connections and is how secondary ports find their session by
 * id. Every failure that reaches handle closes the request's transport.
 */
package com.bradato.lucene.session;

import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.RewriteCache;
import com.bradato.lucene.document.DocumentReader;
import com.bradato.lucene.document.FieldExpressions;
import com.bradato.lucene.document.fields.QueryScore;
import com.bradato.lucene.search.QueryResources;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchConfig;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.SearchDocsRequest;
import com.bradato.lucene.search.SearcherContext;
import com.bradato.lucene.search.SearcherCore;
import com.bradato.lucene.search.SearcherView;
import com.bradato.lucene.search.facet.FacetProducer;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.search.stream.StreamSearcher;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.EngineRequest;
import com.bradato.platform.streaming.HttpQueryResponseStream;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.util.BradatoLogger;
import com.bradato.util.SerializationUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.CancelledKeyException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages query sessions.  A session is allocated for each incoming query and keeps the
 * query alive while secondary connections attach to it by session id.
 */
public class SessionManager {

    private static final BradatoLogger LOG = BradatoLogger.getLogger(SessionManager.class);
    
    /**
     * Live sessions keyed by session id; handleConnection reads it from other connections' threads
     * while register and unregister change it, which is why a ConcurrentHashMap is used.
     */
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();

    /**
     * Source of session ids; incrementAndGet makes the first id 1, and each registration takes the
     * next integer.
     */
    private final AtomicInteger sessionCounter = new AtomicInteger();
       
    private final SearcherCore core;
    
    private final SearchConfig config;

    private final EngineClient client;

    /**
     * Caches the search config and engine client from the core; the client is handed to every
     * Session that register creates.
     */
    public SessionManager(SearcherCore core) {
        this.core = core;
        this.config = core.getSearchConfig();
        this.client = core.getEngine().getClient();
    }

    /**
     * Allocates a new Session for the associated SessionChannel.
     */
    public Session register(SessionChannel channel) {
        int sessionId = sessionCounter.incrementAndGet();
        Session session = new Session(client, channel, sessionId);
        // The session is put in the map before it is returned, so a secondary connection can find
        // it as soon as its id is sent back to the service in the engine response.
        sessions.put(sessionId, session);
        return session;
    }

    /**
     * Unregister the session for cleanup.
     */
    public void unregister(Session session) {
        // A null session is ignored. Removal runs inside try so that close in finally still runs
        // if removal throws; once removed, handleConnection can no longer attach ports to it.
        if (session != null) {
            try {
                synchronized (this) {
                    sessions.remove(session.getSessionId());
                }
            } finally {
                session.close();
            }
        }
    }

    /**
     * Execute the query.
     */
    public void handle(EngineRequest request) {
        // Every exception ends in one of the catch blocks below, and each of them closes the
        // transport; a normal return leaves the transport open.
        try {
            // Connect the channel based on the request message.
            SessionChannel channel = new SessionChannel(request);
            try {
                // The first message decides the connection's role: a SessionConnection is a
                // secondary port, and a SessionQueryRequest is a primary port.
                Object m = channel.nextRequest();

                if (m instanceof SessionConnection) { // Secondary port for a search in progress.
                    // An unauthenticated secondary port gets no reply frame; the
                    // ChannelClosedException is caught below and the transport is closed.
                    if (request.isAuthenticated()) {
                        handleConnection(channel, (SessionConnection) m);
                    } else {
                        throw new ChannelClosedException();
                    }
                    
                } else if (m instanceof SessionQueryRequest) { // Primary port to start a search.
                    SessionQueryRequest sm = (SessionQueryRequest) m;
                                        
                    // Read the query request on subsequent ports.  Write the session response 
                    // after we can get the first query request message.
                    m = channel.nextRequest();
                    if (m instanceof QueryRequest) {
                        // An unauthenticated primary port is told SESSION_UNAUTHORIZED and handle
                        // returns normally. Only an authenticated one gets SESSION_OK, flushed
                        // before the search so the service sees it before any search frames.
                        if (request.isAuthenticated()) {
                            channel.write(FrameType.SESSION_OK);
                            channel.flush();
                            handleQuery(channel, sm, (QueryRequest) m);
                            
                        } else {
                            LOG.warn(SearchEngineError.ENGINE_OFFLINE, "Engine '%s' unauthorized", core.getEngineName());
                            channel.write(FrameType.SESSION_UNAUTHORIZED);
                            channel.flush();
                        }
                    } else {
                        throw new ChannelException("Expected QueryRequest, received " + m.getClass());
                    }

                } else {
                    throw new ChannelException("Unsupported Request: " + m.getClass());
                }
            } finally {
                // The channel is released before any outer catch closes the transport, whether the
                // work finished or failed.
                channel.release();
            }
            
        } catch (ChannelClosedException e) {
            // A closed channel or a cancelled selection key is expected when the peer goes away,
            // so these two cases log only at debug level.
            LOG.debug("Channel closed");
            close(request);
            
        } catch (CancelledKeyException e) {
            LOG.debug("Session closed");
            close(request);

        } catch (IOException e) {
            // Channel I/O errors and any other Throwable are logged as errors and then also close
            // the transport.
            LOG.error(SearchEngineError.SEARCH_ERROR, e, "Channel error while executing search: %s", LuceneUtils.getMessage(e));
            close(request);

        } catch (Throwable e) {
            LOG.error(SearchEngineError.SEARCH_ERROR, e, "Runtime error while executing search: %s", LuceneUtils.getMessage(e));
            close(request);

        }
    }

    /**
     * Close the socket.
     */
    private void close(EngineRequest message) {
        message.getTransport().close();   
    }

    /**
     * Connect a response to the originating query session.
     */
    private void handleConnection(SessionChannel channel, SessionConnection con) throws IOException {
        // The id comes from the SessionConnection message, which carries the session id the
        // primary port sent out in its engine response.
        Session session = sessions.get(con.getSessionId());
        
        if (session != null) {
            session.connect(channel, con);
            
        } else {
            // The session is missing when it has already been unregistered or the id was never
            // issued; throwing lets handle close this transport.
            LOG.debug("Failed to connet to session %d: not available", con.getSessionId());
            throw new ChannelClosedException();
        }
    }
    
    /**
     * This is the core master handler.  It is responsible for the top most level query.
     */
    private void handleQuery(SessionChannel channel, SessionQueryRequest header, QueryRequest request) throws IOException {
        // The start time covers the whole exchange, including the statistics round trip, and feeds
        // queryFinishedNanos or streamFinishedNanos.
        long nanos = System.nanoTime();
        
        // Grab a searcher
        SearcherContext segments = core.getSearcher(request);
        // A null searcher context means the engine is offline, and the else branch replies
        // ENGINE_OFFLINE instead of searching.
        if (segments != null) {

            // Obtain the stream configuration if any; a non-null configuration makes this a
            // streaming search.
            StreamRequestInfo stream = header.getStreamRequest();

            try {
                // Registered before the engine response is written, because that response carries
                // this session's id.
                Session session = register(channel);
                try {
                    // Query resources are tied to the session timestamp and released in the
                    // finally below on every path.
                    QueryResources res = core.newQueryResources(session.getTimeStamp(), segments, request);
                    try {
                        SearcherView view = segments.getView(request.getZones());
                        
                        // With distributed IDF, local term statistics are gathered and sent to the
                        // service, which returns combined statistics used for scoring.
                        boolean distIdf = res.getSimilarity().isDistributedIdf();
                        
                        // The third argument marks the request as streaming whenever the header
                        // carried a stream configuration.
                        SearchDocsRequest searchRequest = new SearchDocsRequest(res, request, stream != null);
                        
                        // The query is rewritten for statistics only when distributed IDF is on
                        // and the request scores; otherwise rewrite stays null and only maxDoc is
                        // reported.
                        RewriteCache rewrite = distIdf && searchRequest.isScoring() 
                                               ? segments.rewrite(view, searchRequest.getQuery())
                                               : null;

                        SessionEngineResponse response = new SessionEngineResponse();
                        response.setSessionId(session.getSessionId());
                        response.setSearcherId(segments.getSearcherId());
                        
                        // maxDoc is always reported, so the service gets a document count even
                        // when no term statistics are appended.
                        response.getFieldStatistics().setMaxDoc(view.getIndexReader().maxDoc());
                        if (rewrite != null)
                            response.getFieldStatistics().append(rewrite.getStatistics());
                        
                        if (distIdf) {
                            // Each score field is rewritten separately and its statistics are
                            // appended to the same response.
                            for (QueryScore q : searchRequest.getScoreFields()) {
                                RewriteCache r = segments.rewrite(res, view, q);
                                response.getFieldStatistics().append(r.getStatistics());
                            }
                        }
                        
                        // The frame type goes before the body, and the flush is needed because the
                        // next step blocks reading the service's reply.
                        channel.write(FrameType.SESSION_ENGINE_RESPONSE);
                        response.writeExternal(channel);
                        channel.flush();
                        
                        // Read the second part of the request, providing IDF if needed.
                        Object m = channel.nextRequest();
                        if (m instanceof SessionSearchRequest) {
                            SessionSearchRequest sessionRequest = (SessionSearchRequest) m;
                            // Opening the session with the header and port list must happen before
                            // searching, since the searchers receive this session.
                            session.open(header, sessionRequest);
                            
                            // Builds the cache used for scoring from the local rewrite (null when
                            // the request does not score) and the statistics the service sent
                            // back.
                            RewriteCache idf = distIdf 
                                               ? RewriteCache.valueOf(rewrite, sessionRequest.getFieldStatistics())
                                               : null;
                                               
                            if (stream != null) {
                                try {
                                    stream(session, channel, stream, segments, res, view, request, searchRequest, idf);
                                } finally {
                                    // Timing is recorded in finally, so failed searches are
                                    // counted as well.
                                    core.streamFinishedNanos(System.nanoTime() - nanos);
                                }
                                                              
                            } else {
                                try {
                                    search(session, channel, segments, res, view, request, searchRequest, idf);
                                } finally {
                                    core.queryFinishedNanos(System.nanoTime() - nanos);
                                }
                            }
                        } else {
                            throw new ChannelException("Expected SessionRequest, received " + m.getClass());
                        }
                        
                    } catch (ChannelException e) {
                        // Channel-level failures are counted and rethrown unchanged; the client
                        // gets no error frame because the channel is assumed unusable, and handle
                        // closes the transport.
                        core.searchFailed();
                        throw e;
                        
                    } catch (CancelledKeyException e) {
                        core.searchFailed();
                        throw e;
                        
                    } catch (BradatoIOException e) {
                        // Search failures are logged and sent to the client through fail, which
                        // then throws ChannelClosedException. IOExceptions and other Throwables
                        // are first wrapped in the SDK exception types so the client receives a
                        // known type.
                        LOG.error(SearchEngineError.SEARCH_ERROR, e, "Search Failed: %s", LuceneUtils.getMessage(e));
                        fail(channel, e);
                        
                    } catch (BradatoRuntimeException e) {
                        LOG.error(SearchEngineError.SEARCH_ERROR, e, "Search Failed: %s", LuceneUtils.getMessage(e));
                        fail(channel, e);

                    } catch (IOException e) {
                        LOG.error(SearchEngineError.SEARCH_ERROR, e, "Search Failed: %s", LuceneUtils.getMessage(e));
                        fail(channel, new BradatoIOException(SearchEngineError.SEARCH_ERROR, e, "Search failed: %s", LuceneUtils.getMessage(e)));
                        
                    } catch (Throwable e) {
                        LOG.error(SearchEngineError.SEARCH_ERROR, e, "Search Failed: %s", LuceneUtils.getMessage(e));
                        fail(channel, new BradatoRuntimeException(SearchEngineError.SEARCH_ERROR, e, "Search failed: %s", LuceneUtils.getMessage(e)));
                        
                    } finally {
                        res.release();
                    }
                } catch (IOException e) {
                    // Whatever escapes, including the ChannelClosedException from fail,
                    // disconnects the session before unregister closes it; the exception is then
                    // rethrown to handle.
                    session.disconnect();
                    throw e;
                    
                } catch (RuntimeException e) {
                    session.disconnect();
                    throw e;
                    
                } catch (Error e) {
                    session.disconnect();
                    throw e;
                    
                } finally {
                    // Unregistering on every path removes the session from the map, so no
                    // secondary port can attach after the query ends.
                    unregister(session);
                }
            } finally {
                // Drops the reference on the searcher context taken by getSearcher; this runs even
                // if session registration failed.
                segments.decref();
            }
            
        } else {
            // Offline replies with ENGINE_OFFLINE and returns normally, so handle keeps the
            // transport open.
            LOG.warn(SearchEngineError.ENGINE_OFFLINE, "Engine '%s' offline", core.getEngineName());
            
            channel.write(FrameType.ENGINE_OFFLINE);
            channel.flush();
        }
    }

    /**
     * Counts the failure, sends the exception to the client and flushes it, then throws
     * ChannelClosedException so handle closes the transport after the client has the error.
     */
    private void fail(SessionChannel channel, Exception e) throws IOException {
        core.searchFailed();
        channel.write(e);
        channel.flush();
        throw new ChannelClosedException();
    }
    
    /**
     * Performs a direct search.  Results are packaged up into binary form and sent back 
     * into the original channel for processing.
     */
     protected void search(Session session, SessionChannel channel, SearcherContext segments, QueryResources res, SearcherView view, QueryRequest request, 
             SearchDocsRequest searchRequest, RewriteCache rewrite) throws IOException {
        
        // Start time for the search itself, reported in milliseconds in the SearchResponse header.
        long nanos = System.nanoTime();
        
        // The searcher is released by decref in the outer finally, and the select reader by close
        // in the inner finally.
        QuerySearcher searcher = new QuerySearcher(res, session, segments, view, request, searchRequest, rewrite);
        try {
            searcher.initialize();
    
            DocumentReader reader = FieldExpressions.getSelectReader(searcher, request);
            
            // The third argument is true whenever the session's port count is anything other than
            // one.
            FacetProducer facetProducer = new FacetProducer(searcher, request, session.getPortCount() != 1);
            try {
                long depth = config.getSearchDepth(request);
                
                SearchDocs docs = searcher.search(depth);
                
                boolean sorted = docs.isSorted();
                String[] collapseKeys = docs.getCollapseKeys();
                String[] collapseSorts = docs.getCollapseSorts();
                // Sort mode, collapse data and dimensions decide the per-row layout written below,
                // and the reader of this channel must follow the same layout.
                SearchDocs.Dimension[] dimensions = docs.getDimensions();
                    
                // With dimensions all rows of the docs are sent; otherwise rows are limited to the search depth.
                int rows = dimensions != null 
                           ? docs.size() 
                           : (int) Math.min(docs.size(), depth);
                           
                SearchResponse.write(channel, docs, rows, LuceneUtils.nanosToMillis(System.nanoTime() - nanos));
                    
                // Send all of the dimension information.
                if (dimensions != null) {
                    // Each dimension is written as key, max score, total rows, start offset, end
                    // offset, in that order.
                    for (SearchDocs.Dimension d : dimensions) {
                        SerializationUtils.writeString(channel, d.getKey());
                        channel.writeFloat(d.getMaxScore());
                        channel.writeLong(d.getTotalRows());
                        channel.writeInt(d.getStartOffset());
                        channel.writeInt(d.getEndOffset());
                    }
                }
                
                // Send all of the row information -- this includes the sort vector or score and the collapse fields. 
                for (int i = 0; i < rows; i++) {                        
                    // A sorted row sends its sort vector as a count followed by the strings; an
                    // unsorted row sends its score as one float.
                    if (sorted) {
                        String[] sort = docs.getSortVector(i);
                        channel.writeInt(sort.length); 
                        for (String s : sort)
                            SerializationUtils.writeString(channel, s);
                       
                    } else {
                        channel.writeFloat(docs.getScore(i));
                    }
                    
                    // Collapse data is written only when collapse keys exist; each row then gets a
                    // key and a sort string, with null written when there are no collapse sorts so
                    // every row keeps two fields.
                    if (collapseKeys != null) {
                        SerializationUtils.writeString(channel, collapseKeys[i]);
                        
                        if (collapseSorts != null)
                            SerializationUtils.writeString(channel, collapseSorts[i]);
                        else
                            SerializationUtils.writeString(channel, null);
                    }
                }

                // Compute the facets if needed.
                if (facetProducer.size() > 0) {
                    channel.flush(); // Flush the results, the facets might take a while to compute.
                    
                    long startNanos = System.nanoTime();
                    FacetResponse[] facets = facetProducer.facet(docs);
                    long facetTime = LuceneUtils.nanosToMillis(System.nanoTime() - startNanos);

                    // The facet frame is written in both branches, with a zero time and count when
                    // no facets are requested, so the client can always read it.
                    channel.write(FrameType.FACET_RESPONSE);
                    channel.writeLong(facetTime);
                    channel.writeInt(facets.length);
                    for (int i = 0; i < facets.length; i++) {
                        channel.write(facets[i]);
                    }
                    
                } else {
                    channel.write(FrameType.FACET_RESPONSE);
                    channel.writeLong(0L);
                    channel.writeInt(0);
                }
                channel.flush();
    
                // Document build time and highlight time are summed in nanoseconds across all
                // requested documents and sent in the footer as milliseconds.
                long compute = 0L;
                long highlight = 0L;
                
                // Wait for the document request, returning documents in order by the same port.
                Object m = channel.nextRequest();
                if (m instanceof DocumentRequest) {
                    DocumentRequest documents = (DocumentRequest) m;
                    // An empty document request writes and flushes nothing here, and processing
                    // goes straight on to sync and the footer.
                    if (documents.size() > 0) {
                        RowDocumentBuilder rowBuilder = docs.rowBuilder(reader.builder());
                        for (int i = 0; i < documents.size(); i++) {
                            try {
                                // Only the docs.get call is timed as compute; the reader's
                                // highlight time for that document is added separately.
                                long docNanos = System.nanoTime();
                                SearchDocument doc = docs.get(reader, rowBuilder, documents.get(i));
                                compute += System.nanoTime() - docNanos;
                                highlight += reader.getHighlightNanos();
                                
                                channel.write(doc);
                            } finally {
                                // The highlight timer is reset in finally, so a document that
                                // throws does not carry its time into the next one.
                                reader.resetHighlightTime();
                            }
                        }
                        channel.flush();
                    }
                    
                } else {
                    throw new ChannelException("Expected DocumentRequest, received " + m.getClass());
                }
                
                // Wait for the synchronize request if the session is connected.
                if (session.isConnected()) {
                    // A connected session waits here for its synchronize step before the footer is
                    // written.
                    session.sync();
                }
    
                QueryExplain explain = searcher.getExplain();
                // The query's explain is added before the size check; feedback is produced only
                // when some explain entry exists.
                explain.add("query", docs.getExplain());
                
                if (explain.size() > 0) {
                    searcher.feedback(explain.toString());
                }
                
                // Send back footer information such as document compute times.
                channel.write(FrameType.SESSION_FOOTER);
                // Footer layout is compute ms, highlight ms, then feedback and warnings, each as a
                // count followed by strings, with a null list sent as a count of 0.
                channel.writeLong(LuceneUtils.nanosToMillis(compute));
                channel.writeLong(LuceneUtils.nanosToMillis(highlight));

                List<String> feedback = searcher.getFeedback();
                if (feedback != null) {
                    channel.writeInt(feedback.size());
                    for (String str : feedback)
                        SerializationUtils.writeString(channel, str);
                } else {
                    channel.writeInt(0);
                }
                
                List<String> warnings = searcher.getWarnings();
                if (warnings != null) {
                    channel.writeInt(warnings.size());
                    for (String str : warnings)
                        SerializationUtils.writeString(channel, str);
                } else {
                    channel.writeInt(0);
                }
                
                // The final flush delivers the footer; the reader and searcher are released
                // afterwards by the finally blocks.
                channel.flush();
            } finally {
                reader.close();
            }
        } finally {
            searcher.decref();
        }
    }
    
    /**
     * Perform a streaming search.  The results are packaged up and streamed to the target via 
     * HTTP steaming. 
     */
    protected void stream(Session session, SessionChannel channel, StreamRequestInfo info, SearcherContext segments, QueryResources res, SearcherView view, QueryRequest request, 
                          SearchDocsRequest searchRequest, RewriteCache rewrite) throws IOException {
        
        // Streaming writes results over the HTTP stream built from the header's stream
        // configuration instead of the binary row protocol used by search.
        HttpQueryResponseStream stream = new HttpQueryResponseStream(info); 
        
        // The output stream is bound to the session and closed in the outer finally, whether the
        // search succeeds or fails.
        OutputStream output = channel.getOutputStream(session);
        try {
            // Connects the HTTP stream using its own protocol.
            stream.connect(output);
            
            try {
                // The searcher writes results to the HTTP stream itself; decref in finally
                // releases it even when search throws.
                StreamSearcher searcher = new StreamSearcher(res, session, segments, view, stream, request, searchRequest, rewrite);
                try {
                    // Stream the search.
                    searcher.initialize();
                    searcher.search(request);					
                } finally {
                    searcher.decref();
                }
                
            } catch (ChannelClosedException e) {
                // Channel failures disconnect the session and report the error on the HTTP stream
                // before rethrowing; a cancelled key is rethrown as ChannelClosedException so
                // handle treats it as a closed channel.
                session.disconnect();
                stream.writeException(new BradatoException(SearchEngineError.SEARCH_ERROR, e, "Connection Reset: %s", LuceneUtils.getMessage(e)));
                throw e;
                
            } catch (ChannelException e) {
                session.disconnect();
                stream.writeException(new BradatoException(SearchEngineError.SEARCH_ERROR, e, "Connection Error: %s", LuceneUtils.getMessage(e)));
                throw e;
                
            } catch (CancelledKeyException e) {
                session.disconnect();
                stream.writeException(new BradatoException(SearchEngineError.SEARCH_ERROR, e, "Connection Reset: %s", LuceneUtils.getMessage(e)));
                throw new ChannelClosedException();
            
            } catch (BradatoIOException e) {
                // Other failures are turned into BradatoException and handled by the outer catch,
                // which writes them to the stream.
                throw e.getBradatoException();
                
            } catch (IOException e) {
                // Other I/O and runtime failures become BradatoException, which the outer catch
                // logs, reports on the HTTP stream and turns into ChannelClosedException.
                throw new BradatoException(SearchEngineError.SEARCH_ERROR, e, "Search failed: %s", LuceneUtils.getMessage(e));
                
            } catch (BradatoRuntimeException e) {
                throw e.getBradatoException();
                
            } catch (RuntimeException e) {
                throw new BradatoException(SearchEngineError.SEARCH_ERROR, e, "Search failed: %s", LuceneUtils.getMessage(e));
            }
        } catch (BradatoException e) {
            // Report the failure on the HTTP stream and close the channel.
            LOG.error(e.getErrorCode(), e, "Streaming Search Failed: %s", LuceneUtils.getMessage(e));
            // The session is disconnected before the error is written, and the thrown
            // ChannelClosedException makes handle close the transport after the output is closed.
            session.disconnect();
            stream.writeException(e);
            throw new ChannelClosedException();
        } finally {
            // Close the stream and return.
            output.close();
        }
    }    
}
