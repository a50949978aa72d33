/*
 * Runs one query across several engine channels that share one NIO selector, tracking progress by
 * the ordinal order of QueryState. The constructor builds one QueryChannel per routing endpoint.
 * connect serializes the request once, sends it on every channel, then pumps selector events until
 * each channel reaches ESTABLISHED or a later state. getChannels drops offline channels, and
 * startSession sends the frame that moves the survivors to SEARCH or STREAM. select then waits for
 * a later state, and connect must run before startSession because it sets the streaming flag that
 * startSession reads.
 */
package com.bradato.platform.engine.query;

import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.client.streaming.StreamedResponseClient;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.session.FrameType;
import com.bradato.lucene.session.SessionMessage;
import com.bradato.lucene.session.SessionQueryRequest;
import com.bradato.lucene.session.SessionSearchRequest;
import com.bradato.lucene.util.Closeables;
import com.bradato.platform.engine.ChannelBuffer;
import com.bradato.platform.engine.EngineClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.util.BradatoLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class QuerySession {
    
    private static final BradatoLogger log = BradatoLogger.getLogger(QuerySession.class);
    private final Selector selector;
    private final QueryRequest request;  
    private final QueryChannel[] channels;
    /**
     * Captured once at construction and written into the session header, so every engine receives
     * the same value.
     */
    private final long timestamp;
    /**
     * Set by connect when a stream descriptor is given; startSession reads it to choose STREAM
     * instead of SEARCH.
     */
    private boolean streaming=false;
    
    
    public QuerySession(EngineClient client, Selector selector, QueryRequest request, QueryEndPoint[] routing, int startEngine) {
        this.selector = selector;
        this.request = request;
        this.timestamp = System.currentTimeMillis();
        this.channels = new QueryChannel[routing.length];
        // One channel per routing entry, in routing order; all share the selector and the
        // startEngine value.
        for (int i=0; i<channels.length; i++) {
            channels[i] = new QueryChannel(selector, client, routing[i], startEngine);
        }
    }
    
    
    /**
     * One entry per channel in construction order, offline channels included, since nothing is
     * filtered here.
     */
    public QueryExplain[] explain() {
        QueryExplain[] explain = new QueryExplain[channels.length];
        for (int i=0; i<channels.length; i++) {
            explain[i] = channels[i].explain();
        }
        return explain;
    }
    
    
    /**
     * Warnings from all channels are reported once each under componentName, deduplicated through
     * the set; feedback messages are not deduplicated and are reported under each channel's own
     * engine name.
     */
    public void addFeedback(QueryResponse response, String componentName) {
        Set<String> warnings = null;
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].warnings != null) {
                for (String message : channels[i].warnings) {
                    // The set is created lazily, so the first warning seen is reported without a
                    // lookup.
                    if (warnings == null) {
                        warnings = new HashSet<>();
                        response.addFeedback(componentName, "engine.warning", message);
                        warnings.add(message);
                    } else if (!warnings.contains(message)) {
                        response.addFeedback(componentName, "engine.warning", message);
                        warnings.add(message);
                    }    
                }
            }
            if (channels[i].feedback != null) {
                for (String message : channels[i].feedback) {
                    response.addFeedback(channels[i].getEngineName(), "engine.feedback", message);
                }
            }
        }
    }
    
    
    public void connect(long timeout, long maxTimeout) throws IOException {
        connect(null, timeout, maxTimeout);
    }
    
    public void connect(StreamRequestInfo stream, long timeout, long maxTimeout) throws IOException {
        SessionQueryRequest sessionRequest = new SessionQueryRequest();
        sessionRequest.setStreamRequest(stream);
        sessionRequest.setTimeStamp(timestamp);
        // The header sent below carries the stream descriptor, so the flag and the header agree.
        streaming = stream!=null;
        // Serialized once; the same buffer is handed to every channel.
        ByteBuffer queryRequestBuffer = serialize(sessionRequest, request);
        
        for (QueryChannel channel : channels) {
            channel.connect(queryRequestBuffer);
        }
        
        
        
        // A quarter of the timeout, clamped to 100..1000 ms: timeout 2000 gives 500, timeout 200
        // gives 50 which becomes 100, and timeout 10000 gives 2500 which becomes 1000.
        long waitTime = Math.max(Math.min(1000, timeout/4), 100);
        // Channels already at ESTABLISHED or beyond count as done before any waiting.
        int count = readyChannels(channels, QueryState.ESTABLISHED);
        while (count<channels.length) {
            long selectStartTime = System.currentTimeMillis();
            int sc = selector.select(waitTime);
            long selectEndTime = System.currentTimeMillis();
            
            // If select blocked more than twice the wait, for example 2500 ms against a 1000 ms
            // wait, every connect timer restarts from now, so the stall is not charged to the
            // engines.
            if(selectEndTime - selectStartTime > waitTime * 2){
                //something is wrong trying to connect.. reset the connect timer
                for (QueryChannel channel : channels) {
                    channel.resetConnectTimeout(selectEndTime);
                }
            }
            
            // On an idle select the count is rebuilt from scratch after connectTimeout may have
            // moved each channel; OFFLINE has the highest ordinal, so a timed-out channel also
            // counts and the loop can end.
            if (sc==0) {
                count = 0;
                for (QueryChannel channel : channels) {
                    channel.connectTimeout(timeout, maxTimeout);
                    if (QueryState.ESTABLISHED.ordinal()<=channel.state().ordinal()) {
                        count++;
                    }
                }
            } else {
                // Only channels that crossed ESTABLISHED during these events are added, so the
                // running count is not inflated.
                count += receiveEvents(QueryState.ESTABLISHED);
            }
        }
    }


    /**
     * Zero online channels always throws; some offline throws unless the request allows partial
     * results, in which case feedback such as "1 of 3 engines offline" is added instead.
     */
    public QueryChannel[] getChannels(QueryResponse response, String componentName) throws BradatoException {
        QueryChannel[] online = SearchUtils.getOnlineEngines(channels);
        if (online.length==0) {
            throw new BradatoException(SearchEngineError.ENGINE_OFFLINE, "All Engines Offline");
        } else if (online.length!=channels.length) {
            int offline = channels.length - online.length;
            if (!request.isPartialResults()) {
                throw new BradatoException(SearchEngineError.ENGINE_OFFLINE, "%d of %d engines offline", offline, channels.length);
            } else {
                response.addFeedback(componentName, "partial.results", String.format("%d of %d engines offline", offline, channels.length));
            }
        }
        return online;
    }


    /**
     * One stream client per online channel, in the same order as the array passed in.
     */
    public StreamedResponseClient[] getStreams(QueryChannel[] online, StreamRequestInfo stream) throws IOException {
        StreamedResponseClient[] clients = new StreamedResponseClient[online.length];
        for (int i=0; i<online.length;i++) {
            clients[i] = online[i].getStream(stream);
        }
        return clients;
    }
    
    
    /**
     * Frame layout is one byte holding the frame id ordinal, followed by the message's own
     * external form.
     */
    private static ByteBuffer createFrame(SessionMessage message) throws IOException {
        ChannelBuffer  bytes = new ChannelBuffer();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(message.getFrameId().ordinal());
        message.writeExternal(out);
        return bytes.getByteBuffer();
    }
     
    
    /**
     * The first loop gathers every online channel's session id, URI and field statistics into one
     * request, so each engine learns all of its peers. The second loop sets the local port index
     * before building each frame, so every channel gets its own frame that differs only in that
     * index.
     */
    public void startSession(QueryChannel[] online) throws IOException {      
        SessionSearchRequest session = new SessionSearchRequest(online.length);
        for (int i=0; i<online.length; i++) {
            session.setPort(i, online[i].getSessionId(), online[i].getURI().toString());
            session.addStatistics( online[i].getFieldStatistics() );
        }
        QueryState upgrade = streaming ? QueryState.STREAM : QueryState.SEARCH;
        for (int i=0; i<online.length; i++) {
            session.setLocalPort(i);
            online[i].sendSession(upgrade, createFrame(session));
        }
    }
    
    
    /**
     * Blocks until every given channel reaches the target state or later, with no overall timeout;
     * the one-second select only lets the loop wake and count again.
     */
    public void select(QueryChannel[] channels, QueryState state) throws IOException {
        int count = readyChannels(channels, state);
        while (count<channels.length) {
            if (selector.select(1000)==0) {
            }
            count += receiveEvents(state);
        }
    }
    
    
    /**
     * Counts channels whose state ordinal is at or past the target.
     */
    private int readyChannels(QueryChannel[] channels, QueryState state) {
        int count = 0;
        for (int i=0; i<channels.length; i++) {
            if (state.ordinal()<=channels[i].state().ordinal()) {
                count++;
            }
        }
        return count;
    }
    
    
    /**
     * Each selected key carries its QueryChannel as attachment. A channel counts only if it was
     * below the target before its event and at or above it afterwards, so channels that were
     * already ready are not counted twice. Each key is removed after handling so that the next
     * select reports only new readiness.
     */
    private int receiveEvents(QueryState state) throws IOException {
        int count = 0;
        Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
        while (iter.hasNext()) {
           SelectionKey key = iter.next();
           QueryChannel channel = (QueryChannel) key.attachment();
           
           boolean waiting = channel.state().ordinal()<state.ordinal();
           channel.receiveEvent(key);
           if (waiting && state.ordinal()<=channel.state().ordinal()) {
               count++;
           }
           iter.remove();
        }
        return count;
    }


    public void release() {
        for (QueryChannel channel : channels) {
            channel.release();
        }
    }
    

    /**
     * Closing goes through Closeables over the whole channel array, offline channels included.
     */
    public void close() {
        Closeables.close(channels);
    }
    
    
    /**
     * Layout is the header frame id byte, the header fields, the OBJECT frame-type marker, and
     * then the query request written as an object.
     */
    private static ByteBuffer serialize(SessionQueryRequest header, QueryRequest message) throws IOException {
        ChannelBuffer buffer = new ChannelBuffer();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(header.getFrameId().ordinal());
        header.writeExternal(out);
        buffer.write(FrameType.OBJECT.encode());
        buffer.writeObject(message);
        return buffer.getByteBuffer();
    }
    
}
