/*
 * Routes indexing work to content engines over non-blocking channels driven by one selector. Each
 * attempt builds a Session that groups partitions by engine URI into one NodeChannel per engine.
 * Each channel is connected and sends a START_SESSION frame, then moves through a state machine as
 * selector events arrive. When every engine answers SESSION_OK, each channel streams batched
 * documents or queued index messages and closes on its last response; if any engine is offline,
 * every accepted channel is asked to close instead. Offline and connection failures become
 * EngineOfflineException, which dispatchWithRetry retries after a wait; other failures are wrapped
 * and rethrown.
 */
package com.bradato.platform.engine.content;

import com.bradato.client.streaming.DocumentSerializer;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.util.Closeables;
import com.bradato.platform.engine.ChannelBuffer;
import com.bradato.platform.engine.ContentFrameType;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.jmx.JmxManageable;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.GroupedMessageId;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.util.XMLSerializer;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.nio.BufferUnderflowException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@JmxManageable
public class SelectorDispatcherRouter extends ContentDispatcherRouter
{
	private static final XMLSerializer serializer = XMLSerializer.getInstance();
	private static final DocumentSerializer docSerializer = new DocumentSerializer();
	
	/**
	 * Byte threshold that ends a document batch in sendNext; the check follows each written
	 * document, so a batch can exceed it by up to one document.
	 */
	protected int bufferSize = 65536;
	
	private void debug(String message, Object... args)
	{
	    log.debug(message, args);
	}
	
	private void trace(String message, Object... args)
	{
	    log.trace(message, args);
	}
	
	/**
	 * With serialOptimize set, each Optimize goes out alone in its own session, in array order,
	 * and its slot is nulled in the caller's array so the pass below skips it. The rest of the
	 * array, indexed by partition, then goes out in one session if any slot is non-null; e.g.
	 * [Optimize, Delete, null] first sends the Optimize to partition 0, then the Delete to
	 * partition 1.
	 */
	@Override
	protected void dispatch(ContentRouterContext context, IndexMessage[] messages) 
	        throws BradatoException
	{
	    // always dispatch serial optimize first before any other messages
	    if(serialOptimize) {
	        for(int i=0; i<messages.length; i++) {
	            if(messages[i] instanceof Optimize) {
	                dispatch(context, (Optimize)messages[i], i);
	                messages[i] = null;
	            }
	        }
	    }
	    
        // This loop only tests whether some slot is non-null; the whole array is dispatched once
        // and the method returns, so the log names only the first message's type.
        for(IndexMessage message : messages) {
            if(message != null) {
                debug("Dispatching %s message", message.getClass().getSimpleName());
                dispatchWithRetry(context, null, messages);
                return;
            }
	    }
	}
	
	/**
	 * Only the slot for partId is filled, so only that partition's engine gets a channel in the
	 * session.
	 */
	private void dispatch(ContentRouterContext context, Optimize optimize, int partId) 
	        throws BradatoException
	{
	    IndexMessage[] messages = new IndexMessage[getNumPartitions()];
	    messages[partId] = optimize;
        debug("Dispatching serial optimize to partition %d", partId);
        dispatchWithRetry(context, null, messages);
    }

    /**
     * routing.addResults runs only after dispatchWithRetry has returned without throwing.
     */
    @Override
	protected void dispatch(ContentRouterContext context, DocumentListContext routing) 
			throws BradatoException
	{
	    debug("Dispatching %d documents", routing.documents());
	    dispatchWithRetry(context, routing, null);
	    routing.addResults();
	}
	
	/**
	 * Exactly one of routing and messages is non-null. Only EngineOfflineException is retried;
	 * retryWait takes and returns the current wait, so the delay can change between attempts. An
	 * interrupt escapes the inner loop to the outer catch, while any other throwable, including an
	 * IOException that is not offline, is wrapped as INDEXING_FAILED without a retry.
	 */
	private void dispatchWithRetry(
	    ContentRouterContext context, 
	    DocumentListContext routing,
	    IndexMessage[] messages) throws BradatoException 
	{
	    long currentWait = getRetryWait();
        try {
            while(true) 
            {
                try {
                    dispatch(context, routing, messages);
                    return;
                } catch(InterruptedException ex) {
                    // don't retry interrupted messages
                    throw ex;
                } catch(EngineOfflineException ex) {
                    currentWait = retryWait(currentWait);
                } catch(Throwable ex) {
                    // don't retry non-connection failures
                    throw new BradatoException(IndexEngineError.INDEXING_FAILED, ex, 
                            "Failed to dispatch message");
                }
            }
	    } catch(InterruptedException ex) {
            // Restoring the interrupt flag lets callers further up still see the interrupt after
            // it becomes a BradatoException.
            Thread.currentThread().interrupt();
            throw new BradatoException(PlatformError.INTERRUPTED_ERROR, ex, 
                    "Interrupted while dispatching message");
	    }
	}
	
	/**
	 * One attempt, in phases: register channels, connect them, wait until each has answered the
	 * session request, then start sending or ask all to close, then pump events until running
	 * reaches zero, and finally report unauthorized before offline nodes. The selector is borrowed
	 * from the client and given back in the outer finally, after the session has closed its
	 * channels.
	 */
	private void dispatch(
	    ContentRouterContext context, 
	    DocumentListContext routing,
	    IndexMessage[] messages) 
	        throws IOException, InterruptedException
	{

        Selector selector = client.getSelector();
        try {
            Session session = new Session(selector, routing);
	        try {
	            
	            // register all channels/partitions and retry if a replica cannot be found
	            for(int partId=0; partId < getNumPartitions(); partId++)
	            {
	            	// A partition takes part only if it has routed documents or a message; every
	            	// other partition gets no channel.
	            	DocumentListContext.Partition partition = (routing != null) ? routing.getPartition(partId) : null;
	            	IndexMessage message = (messages != null) ? messages[partId] : null;
	            	if(partition != null || message != null) {
	                    EngineDef replica = getReplica(partId);
	                    // A partition with no replica aborts the attempt before any connection
	                    // opens, and the retry loop treats this like an offline engine.
	                    if(replica == null) {
	                        log.warn(IndexEngineError.OFFLINE_ERROR, 
	                            "Session %s: initialization failed, partition %d offline", session.sessionId, partId);
	                    	throw new EngineOfflineException();
	                    }
	                    // divide partition message routing by engine set
	                    session.register(getReplica(partId), context, partition, message);  
	            	}
	            }
                    
                // init and wait for connections (logic should match checks below)
                for(NodeChannel channel : session.channels.values()) {
                    debug("Session %s: Node %s Connecting To %s", 
                        session.sessionId, channel.channelId, channel.uri);
                    // connect sends START_SESSION at once, so every channel is in CONNECTED before
                    // the wait loop below starts.
                    channel.connect(client);
 	            }
 	            
                // Each select waits at most one second and at most half of connectTimeout; e.g. a
                // connectTimeout of 600 gives 300 ms waits and 5000 gives 1000 ms.
                long selectWaitTime = Math.min(1000, connectTimeout / 2);
 	 	        long connectStartTime = System.currentTimeMillis();
 	            // The loop ends when every channel still counted as running has reached
 	            // SESSION_OK; offline and unauthorized channels leave by lowering running. The
 	            // timeout is checked only when a select returns no keys.
 	            while(session.connected != session.running)
 	            {
 	            	if(selector.select(selectWaitTime) == 0) {
 	                    long connectTime = System.currentTimeMillis() - connectStartTime;
 	                    if(connectTime > connectTimeout) {
 	                        log.warn(IndexEngineError.OFFLINE_ERROR, 
 	                            "Session %s: connection timeout after %dms (engines waiting: %d)", 
 		                        session.sessionId, connectTime, session.running - session.connected);
 	                		throw new EngineOfflineException("Connection Timeout");
 	                	}
 	            	}
 	                Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
 	                while(iter.hasNext()) {
 	                    SelectionKey key = iter.next();
 	                    NodeChannel channel = (NodeChannel)key.attachment();
 	                    channel.receiveEvent(key);
 	                    // A session frame that is still incomplete leaves the channel in
 	                    // CONNECTED, so nothing is counted for that key.
 	                    if(channel.state == State.SESSION_OK) {
 	                        debug("Session %s: Node %s Connected", session.sessionId, channel.channelId);
 	                        ++session.connected;
 	                    } else if(channel.state == State.SESSION_OFFLINE) {
 	                    	debug("Session %s: Node %s Offline", session.sessionId, channel.channelId);
 	                        ++session.offline;
 	                        --session.running;
 	                    } else if(channel.state == State.SESSION_UNAUTHORIZED) {
 	                        debug("Session %s: Node %s Unauthorized Access", session.sessionId, channel.channelId);
 	                        ++session.offline;
 	                        ++session.unauthorized;
 	                        --session.running;
 	                    }
 	                    // Selected keys must be removed by hand; otherwise the selector would
 	                    // report them again on the next pass.
 	                    iter.remove();
 	                }
 	            }

                debug("Session %s: Initialized connected=%d, offline=%d, running=%d", 
                    session.sessionId, session.connected, session.offline, session.running);
                // if all online -> dispatch first message
                // if any offline -> signal close session
	            for(NodeChannel channel : session.channels.values()) {
	                if(channel.state == State.SESSION_OK) {
	                    if(session.offline == 0) {
	                    	channel.sendNext();
	                    } else {
	                    	channel.closeSession();
	                    }
	                    if(channel.state == State.CLOSED) {
	                        debug("Session %s: Node %s Finished", session.sessionId, channel.channelId);
	                        --session.running;
	                    }
	                }
	            }

                // run until every channel has finished
	            while(session.running != 0)
	            {
	            	// The one-second timeout only bounds each wait; this loop has no overall
	            	// deadline.
	            	selector.select(1000);
	                Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
	                while(iter.hasNext()) {
	                    SelectionKey key = iter.next();
	                    NodeChannel channel = (NodeChannel)key.attachment();
	                    State previous = channel.state;
	                    channel.receiveEvent(key);
	                    if(previous != State.CLOSED && channel.state == State.CLOSED) {
	                        debug("Session %s: Node %s Finished", session.sessionId, channel.channelId);
	                        --session.running;
	                    }
	                    iter.remove();
	                }
	            }
	            
                // Unauthorized nodes are also counted as offline, so this check must come first.
                // It throws a plain IOException, which the catch below turns into a retryable
                // offline error only if LuceneUtils.isConnectionError accepts it.
                if(session.unauthorized != 0) {
                    log.warn(IndexEngineError.OFFLINE_ERROR, 
                        "Session %s: initialization failed, %d nodes unauthorized", session.sessionId, session.unauthorized);
                    throw new IOException("Unauthorized Access to " + session.unauthorized + " nodes");
                }
                if(session.offline != 0) {
                    log.warn(IndexEngineError.OFFLINE_ERROR, 
                        "Session %s: initialization failed, %d nodes offline", session.sessionId, session.offline);
                	throw new EngineOfflineException();
                }
	        } catch(EngineOfflineException ex) {
	            throw ex; 
	        } catch(IOException ex) {
                // Other I/O failures are retried only when LuceneUtils classifies them as
                // connection errors; the rest propagate and end up as INDEXING_FAILED.
                if(LuceneUtils.isConnectionError(ex)) {
                    log.warn(IndexEngineError.OFFLINE_ERROR, ex, "Session %s: connection failed: %s", 
                        session.sessionId, ex.getMessage());
                    throw new EngineOfflineException(ex);
                } else {
                    throw ex;
                }
            } finally {
	            // Closing the session closes every channel's transport, whether the attempt
	            // succeeded or failed.
	            session.close();
	        }	        
        } finally {
            client.release(selector);
    	}
	}
	
	/**
	 * Signals a failure worth retrying; as an IOException it passes through the I/O methods
	 * without extra throws clauses.
	 */
	private static final class EngineOfflineException extends IOException
	{
	    public EngineOfflineException()
        {
        }

		public EngineOfflineException(String message)
		{
			super(message);
		}

		public EngineOfflineException(Throwable cause)
		{
			super(cause);
		}
	}
	
	/**
	 * Per-attempt state: channels keyed by engine URI string, plus counters. running starts as the
	 * channel count; connected counts SESSION_OK, offline counts both offline and unauthorized
	 * nodes, and unauthorized counts only the latter.
	 */
	private class Session 
	{
        final Map<String, NodeChannel> channels = new HashMap<String, NodeChannel>();
        private final UUID sessionId;
		final Selector selector;
		final DocumentListContext docRouting;
        private int running = 0;
        private int connected = 0;
        private int offline = 0;
        private int unauthorized = 0;
        /**
         * Chain of all channels built with Closeables.valueOf, so close can shut every transport
         * in one call.
         */
        private Closeable resources = null;

		public Session(Selector selector, DocumentListContext docRouting)
		{
		    this.sessionId = UUID.randomUUID();
			this.selector = selector;
			this.docRouting = docRouting;
		}
		
		/**
		 * Finds or creates the channel for the replica's engine URI; only a new channel raises
		 * running, and every call adds one partition to its channel.
		 */
		public void register(EngineDef replica, ContentRouterContext context, 
			DocumentListContext.Partition partition, IndexMessage message) 
		{
			URI uri = replica.getContentEngineUri();
			String channelKey = uri.toString();
			NodeChannel channel = channels.get(channelKey);
			if(channel == null) {
				channel = new NodeChannel(selector, context, 
				    sessionId, uri, docRouting, getNumPartitions());
				channels.put(channelKey, channel);
				resources = Closeables.valueOf(resources, channel);
	            ++running;
			}
			channel.addPartition(context, replica, partition, message);
		}
		
		public void close()
		{
		    Closeables.close(resources);
		}
	}

	/**
	 * Channel states advanced by receiveEvent. INIT becomes CONNECTED once START_SESSION is sent,
	 * then SESSION_OK, SESSION_OFFLINE or SESSION_UNAUTHORIZED on the reply. Document sends cycle
	 * through DOC while a batch drains, then DOC_FLUSH and DOC_RESULT while the result list is
	 * read. Messages use MESSAGE_REQUEST and MESSAGE_RESULT. CLOSING waits for SESSION_CLOSED, and
	 * CLOSED is final.
	 */
	private enum State {
		INIT,
		
		CONNECTED,
        SESSION_OK,
        SESSION_OFFLINE,
        SESSION_UNAUTHORIZED,
        
        DOC,
        DOC_FLUSH,
        DOC_RESULT,
		
		MESSAGE_REQUEST,
        MESSAGE_RESULT,
		
		CLOSING,
		CLOSED
	}
	
	/**
	 * Written in place of the group id parts when the context has no group id.
	 */
	private static final int[] NULL_GROUP_ID = new int[0];

	/**
	 * One message and the channel-local partition ids it targets. routing is sized to the
	 * partition count, which bounds how many ids one channel can add; count marks the used prefix
	 * that goes into the frame.
	 */
	private static class IndexMessageRouting {

	    private final ContentRouterContext context;
        private final IndexMessage message;
	    private final int[] routing;
	    private int count;
	    
	    public IndexMessageRouting(ContentRouterContext context, 
            IndexMessage message, int partitionId, int maxEngines) 
	    {
	        this.context = context;
		    this.message = message;
		    this.routing = new int[maxEngines]; // TODO only allocate used partitions
		    routing[0] = partitionId;
		    count = 1;
		}

		public void addPartition(int partitionId) {
	        routing[count] = partitionId;
	        ++count;
	    }
	}
	
	/**
	 * One connection to one engine, carrying one or more partitions. Partitions get local ids 0 to
	 * partitionCount-1 in registration order, and frames carry these local ids rather than global
	 * partition numbers. buffer is reused for every outgoing frame and for incoming object bodies.
	 */
	private class NodeChannel implements Closeable
	{
		private final Selector selector;
		private final URI uri;
		private final String[] indexNames;
		private final DocumentListContext docRouting;
		private final DocumentListContext.Partition[] partitions;
		/**
		 * Scratch arrays reused by sendDocument for every document; only the first sendCount,
		 * deleteCount or nullCount entries are written out.
		 */
		private final int[] sendEngineSet;
		private final int[] deleteEngineSet;
        private final int[] nullEngineSet;
        private int partitionCount = 0;
		private EngineTransport transport = null;
		
		/**
		 * Set once the last frame, with its close flag, has gone out; the next response then ends
		 * the channel in CLOSED instead of sending more.
		 */
		private boolean closeOnResponse = false;
		
		private final ArrayList<IndexMessageRouting> messages = new ArrayList<IndexMessageRouting>();
		private IndexMessageRouting currentMessage = null;
		
		private State state = State.INIT;
		
		private final UUID sessionId;
		private final UUID channelId = UUID.randomUUID();
		/**
		 * docIndex walks the session's document list across batches; messageIndex walks this
		 * channel's message list.
		 */
		private int docIndex = 0;
		private int messageIndex = 0;
		private final ChannelBuffer buffer = new ChannelBuffer(4096);
		/**
		 * Bytes of the current response body still to read, taken from its 4-byte length header.
		 */
		private int remaining = 0;
		
		private final ContentRouterContext context;

	    /**
	     * Statistics and timestamps updated as frames are sent and responses arrive.
	     */
	    private int bytesOut = 0;
	    private int flushCount = 0;

	    private final long startTime; 
	    private long connectTime;
	    private long requestSentTime;
	    
		public NodeChannel(Selector selector, ContentRouterContext context, UUID sessionId,
            URI uri, DocumentListContext docRouting, int size)
		{
		    this.context = context;
			this.selector = selector;
			this.sessionId = sessionId;
			this.uri = uri;
			this.indexNames = new String[size];
			this.partitions = new DocumentListContext.Partition[size];
			this.sendEngineSet = new int[size];
			this.deleteEngineSet = new int[size];
			this.nullEngineSet = new int[size];
			this.docRouting = docRouting;
			this.startTime = System.currentTimeMillis();
		}   
		
		/**
		 * Builds but does not throw the exception; callers throw it.
		 */
		public IOException protocolError(String message, Object... args) {
		    return new IOException(String.format(message, args));
        }
		
		/**
		 * dispatch casts each selected key's attachment to NodeChannel, which relies on this
		 * registration passing the channel itself.
		 */
		public void connect(EngineClient client) 
		    throws IOException
		{
			transport = client.connect(uri);
            transport.register(selector, this);
            handleConnect();
		}
		
		/**
		 * bytesOut is counted before the send. The state changes only after transport.send
		 * returns, so a failed send leaves the previous state.
		 */
		private void flush(State newState) throws IOException
		{
	        bytesOut += buffer.size();
	        flushCount++;
	        
			transport.send(buffer);

			state = newState;
		}
		
		/**
		 * The transport processes pending I/O first, then the handler for the current state runs.
		 * EOF after CLOSED is the normal end and closes the transport; EOF in any other state
		 * becomes an offline error. A BufferUnderflowException from a partial frame is swallowed,
		 * so the same handler runs again on the next event.
		 */
		public void receiveEvent(SelectionKey key) throws IOException
		{
	        try {
                transport.handleEvents();
            } catch(EOFException ex) {
                if(state == State.CLOSED) {
                    close();
                    return;
                } else if(state == State.CONNECTED) {
                    throw new EngineOfflineException();
                } else {
                    throw new EngineOfflineException("state=" + state + ", remaining=" + transport.getInput().position());
                }
            }

			try {
                switch(state) {
                    case CONNECTED : 
                    	handleConnected(key); 
                    	break;
                    case DOC : 
                    	handleDocSend(key); 
                    	break;
                    case DOC_FLUSH : 
                    	handleDocFlush(key); 
                    	break;
                    case DOC_RESULT : 
                    	handleDocResult(); 
                    	break;
                    case MESSAGE_REQUEST : 
                    	handleMessageRequest(key); 
                    	break;
                    case MESSAGE_RESULT : 
                    	handleMessageResult(); 
                    	break;
                    case CLOSING: 
                    	handleClosing(key); 
                    	break;
                    default:
                    	throw new IllegalStateException("Illegal State: " + state);
                }
			} catch(BufferUnderflowException ex) {
			    // wait for more data
			    
			}
		}
		
		/**
		 * The frame lists the partitions registered so far, so every addPartition call must come
		 * before connect; dispatch registers all partitions before it connects any channel.
		 */
		private void handleConnect() throws IOException
		{
            debug("Session %s: Node %s Sending Request", sessionId, channelId);
            transport.sendRequest(uri, "ContentDispatch");

			buffer.reset();
			
            // session initialization
			// 		int messageType
			//		UUID nodeSessionId		
            //      char hasClientId, UUID clientId (if present)
            //      char commitLock
			//		String groupId
			//		int[] groupIdParts
			//		int groupIdNumberOfChildren
			//		int partitionCount
            //      String partitionNames[partitionCount]
			buffer.writeInt(ContentFrameType.START_SESSION.ordinal());
			buffer.writeUUID(channelId);
			// Each optional UUID is preceded by a char flag, 1 if present and 0 if not, so the
			// engine knows whether to read it.
			if(context.getClientId() != null)
			{
				buffer.writeChar((char)1);
				buffer.writeUUID(context.getClientId());
			}
			else
				buffer.writeChar((char)0);
			if(context.isCommitLock()) {
				buffer.writeChar((char)1); // TRUE
			} else {
				buffer.writeChar((char)0); // FALSE
			}
			GroupedMessageId groupId = context.getGroupId();
			if(groupId != null) {
				buffer.writeString(groupId.getGroupId());
				buffer.writeIntArray(groupId.getParts());
				buffer.writeInt(groupId.getNumberOfChildren());
			} else {
				// Without a group id, an empty string, an empty parts array and zero children are
				// written, so the frame layout stays the same.
				buffer.writeString("");
				buffer.writeIntArray(NULL_GROUP_ID);
				buffer.writeInt(0);
			}
            buffer.writeInt(partitionCount);
            for(int i=0; i<partitionCount; i++) {
                buffer.writeString(indexNames[i]);
            }
            
            flush(State.CONNECTED);
		}
		
		/**
		 * The engine's SESSION_CLOSED reply is read in CLOSING by handleClosing.
		 */
		public void closeSession() throws IOException
		{
			// int messageType
			// UUID nodeSessionId
			buffer.reset();
			
			buffer.writeInt(ContentFrameType.CLOSE_SESSION.ordinal());
			buffer.writeUUID(channelId);
			
            flush(State.CLOSING);
		}

		/**
		 * A response header is 20 bytes: a 4-byte frame type, then a 16-byte UUID read as two
		 * longs. If fewer bytes are ready it returns null without reading, so the caller can wait;
		 * a UUID other than expectedId is a protocol error.
		 */
		private ContentFrameType verifyResponse(UUID expectedId) throws IOException
		{
			if(transport.remaining() < 20) {
				return null;
			}
			int frameId = transport.readInt();
			long highBits = transport.readLong();
			long lowBits = transport.readLong();
			UUID responseId = new UUID(highBits, lowBits);
			if(!responseId.equals(expectedId)) {
	            throw protocolError("Invalid UUID Returned: expected %s, received %s", expectedId, responseId);
	    	}
			
			return ContentFrameType.valueOf(frameId);
		}
		
		/**
		 * On an offline or unauthorized reply the transport is released at once because nothing
		 * more will be sent; dispatch reads the new state to update the session counters.
		 */
		private void handleConnected(SelectionKey key) throws IOException
		{
			ContentFrameType frame = verifyResponse(channelId);
			if(frame == null)
				return; // wait for next read
				
			if(frame == ContentFrameType.SESSION_OK) {
			    state = State.SESSION_OK;
			    connectTime = System.currentTimeMillis();
			} else if(frame == ContentFrameType.SESSION_OFFLINE) {
			    state = State.SESSION_OFFLINE;
			    release();			    
			} else if(frame == ContentFrameType.SESSION_UNAUTHORIZED) {
			    state = State.SESSION_UNAUTHORIZED;
			    release();			    
			} else {
			    throw protocolError("Received Invalid Session Initialization Frame: %s", frame);
			}
		}
	

        /**
         * Only SESSION_CLOSED is accepted here; it marks the channel CLOSED and releases its
         * transport.
         */
        public void handleClosing(SelectionKey key) throws IOException
		{
            ContentFrameType frame = verifyResponse(channelId);
            if(frame == null)
                return; // wait for next read
                
            if(frame == ContentFrameType.SESSION_CLOSED) {
                    state = State.CLOSED;
                    release();
            } else {
                throw protocolError("Received Invalid Response: expected %s, received %s",
                    ContentFrameType.SESSION_CLOSED, frame);
            }
		}

        /**
         * While in DOC, the next batch is built only after the transport reports the previous one
         * flushed, so no more than one batch waits in the transport.
         */
        private void handleDocSend(SelectionKey key) throws IOException
        {
            // blocked until send complete
            if(transport.flushed()) {
                sendNext();
            }
        }

        /**
         * requestSentTime records the first event after the final frame has drained. Once the
         * 4-byte length is available, the body is read at once instead of waiting for another
         * event.
         */
        private void handleDocFlush(SelectionKey key) throws IOException
        {
            if(requestSentTime == 0 && transport.flushed()) {
                requestSentTime = System.currentTimeMillis();
            }
            if(receiveObjectHeader()) {
                state = State.DOC_RESULT;
                handleDocResult();
            }
        }
    	
        /**
         * Offers the result at resultIndex to every partition on the channel; returns true if at
         * least one claims it.
         */
        private boolean handleProcessingResult(int resultIndex, ProcessingResult result)
        {
            boolean found = false;
            for(int engineId=0; engineId < partitionCount; engineId++) {
                if(partitions[engineId].handleProcessingResult(resultIndex, result)) {
                    found = true;
                }
            }
            return found;
        }
    	
		/**
		 * Results arrive in document order, but a result can sit at a later index than its
		 * position in the list; the inner loop moves resultIndex forward until some partition
		 * claims the result. E.g. if no partition claims index 1, the second result is tried again
		 * at 2. An incomplete body returns null and keeps DOC_RESULT; after a complete list,
		 * sendNext closes the channel because closeOnResponse is set.
		 */
		private void handleDocResult() throws IOException 
		{
		    Object result = receiveObject();
		    if(result != null) {
                if(!(result instanceof List<?>)) {
                    throw protocolError("Expected List<ProcessingResult>, received %s", result);
                }
                int resultIndex = 0;
                for(Object r : (List<?>) result) {
                    if(r instanceof ProcessingResult) {
                        while(!handleProcessingResult(resultIndex, (ProcessingResult)r)) {
                            resultIndex++;
                        }                    
                    } else {
                        throw protocolError("Expected ProcessingResult, received %s", r);
                    }
                    resultIndex++;
                }
                sendNext();
	        }
		}
		
		private void handleMessageRequest(SelectionKey key) throws IOException
		{
		    if(receiveObjectHeader()) {
	            state = State.MESSAGE_RESULT;
	            handleMessageResult();
	        }
		}
		
		/**
		 * The result goes to the context of the message that was just sent; then the next message
		 * is sent, or the channel closes after the last one.
		 */
		private void handleMessageResult() throws IOException 
		{
		    Object result = receiveObject();
		    if(result != null) {
                if(!(result instanceof ProcessingResult)) {
                    throw protocolError("Expected MessageResult, received %s", result);
                }
			    currentMessage.context.handleResponse((ProcessingResult)result);
			    currentMessage = null;
			    sendNext();
			}
		}
		
		/**
		 * Reads the 4-byte body length and empties buffer so the body builds up from zero.
		 */
		private boolean receiveObjectHeader()
		{
            if(transport.remaining() < 4) {
                return false;
            }
            remaining = transport.readInt();
            buffer.reset();
            return true;
		}
		
		/**
		 * Copies whatever part of the body is available into buffer, possibly over several events,
		 * and deserializes only once remaining reaches zero. E.g. a length of 10000 with 4000
		 * bytes ready reads 4000, leaves remaining at 6000 and returns null.
		 */
		private Object receiveObject() throws IOException 
		{
		    if(remaining < 0) {
		        throw protocolError("Invalid Object Length: %d", remaining);
		    }
		    // if data pending, receive data
            int amount = Math.min(remaining, transport.remaining());
            if(amount > 0) {
                buffer.ensureCapacity(buffer.size() + amount);
                transport.readFully(buffer, amount);
                remaining -= amount;
            }
            
            // if data is received, deserialize and verify
            if(remaining == 0) {
                try {
                    Object value = serializer.deserialize(buffer.inputStream());
                    if(value == null) {
                        throw protocolError("Expected Object, received <null>");
                    }
                    return value;
                } catch(ClassNotFoundException ex) {
                    throw new IOException("Serialization Error", ex);
                }
	        }
		    return null;
		}
		
	    /**
	     * The document branch writes documents until one pushes the buffer past bufferSize, then
	     * sends that batch in state DOC; e.g. with 65536 and 30 KB documents, each batch holds
	     * three. After the last document, the rest of the batch and the result request go out in
	     * one frame. The message branch sends one message per round trip, and the last one carries
	     * the close flag.
	     */
	    private void sendNext() throws IOException 
	    {
    	    // if the last response has arrived, close
            // if documents exist, send them in chunks of at most bufferSize,
            //     then request the results and close
    	    // otherwise send the next index message
            if(closeOnResponse) {
                state = State.CLOSED;
                release();
            } else if(docRouting != null) {
                buffer.reset();
                while(docIndex < docRouting.documents()) {
                    // docIndex advances before the document is written, so a document that needs
                    // nothing from this channel is skipped for good.
                    int nextIndex = docIndex++;
                    if(sendDocument(nextIndex) && buffer.size() > bufferSize) {
                        flush(State.DOC);
                        return;
                    }
                }
                
                closeOnResponse = true;
                buffer.writeInt(ContentFrameType.DOCUMENT_RESULT_WITHCLOSE.ordinal());
                flush(State.DOC_FLUSH);
            } else {
                IndexMessageRouting routing = messages.get(messageIndex);
                messageIndex++;
                if(messageIndex == messages.size()) {
                    sendMessage(ContentFrameType.INDEX_MESSAGE_WITHCLOSE, routing);
                    closeOnResponse = true;
                } else {
                    sendMessage(ContentFrameType.INDEX_MESSAGE, routing);
                }
	        }
	    }
	    
	    /**
	     * Frame layout: type, the used prefix of local partition ids, then the serialized message.
	     * currentMessage keeps the routing so the reply reaches the right context.
	     */
	    private void sendMessage(ContentFrameType header, IndexMessageRouting routing) 
	        throws IOException
	    {
	        currentMessage = routing;
	        
            buffer.reset();
            buffer.writeInt(header.ordinal());
            buffer.writeIntArray(routing.routing, 0, routing.count);
            buffer.writeObject(routing.message);
            
            flush(State.MESSAGE_REQUEST);
	    }
	    
	    /**
	     * Each partition on the channel gets the document as routed, as deleted, or, only when a
	     * group id is set, as a null entry. It returns false and writes nothing when no partition
	     * needs anything. The body is the document if any partition receives it, otherwise the
	     * delete; e.g. partition 0 routed and 1 deleted writes sends [0], deletes [1], nulls []
	     * and the document.
	     */
	    private boolean sendDocument(int index) throws IOException 
	    {
	        int sendCount = 0;
	        int deleteCount = 0;
	        int nullCount = 0;
	        for(int engineId=0; engineId < partitionCount; engineId++) {
                if(partitions[engineId].isRouted(index)) {
                    sendEngineSet[sendCount] = engineId;
                    ++sendCount;
                } else if(partitions[engineId].isDeleted(index)) {
                    deleteEngineSet[deleteCount] = engineId;
                    ++deleteCount;
                } else if(context.getGroupId() != null) {
                    nullEngineSet[nullCount] = engineId;
                    ++nullCount;
                }
	        }
	        if(sendCount == 0 && deleteCount == 0 && nullCount == 0) {
	            return false;
	        }
	        
	        trace("Session %s, Channel %s: Sending Document [%d] to %d engines, %d deletes", 
                sessionId, channelId, index, sendCount, deleteCount);
            
	        buffer.writeInt(ContentFrameType.DOCUMENT.ordinal());
            buffer.writeIntArray(sendEngineSet, 0, sendCount);
            buffer.writeIntArray(deleteEngineSet, 0, deleteCount);
            buffer.writeIntArray(nullEngineSet, 0, nullCount);

            if(sendCount != 0) {
                buffer.writeIngestDocument(docSerializer, docRouting.getDocument(index));
            } else {
                buffer.writeIngestDocument(docSerializer, docRouting.getDelete(index));
            }
	        return true;
	    }

		/**
		 * Equal messages from the same context object share one routing entry, so one frame serves
		 * several partitions; equal messages from different contexts stay separate.
		 */
		private void addMessage(int partitionId, ContentRouterContext context, 
		    IndexMessage message) 
		{
		    for(IndexMessageRouting routing : messages) {
		        if(routing.message.equals(message) && context == routing.context) {
		            routing.addPartition(partitionId);
		            return;
		        }
		    }
		    messages.add(new IndexMessageRouting(
                context, message, partitionId, indexNames.length));
		}

		/**
		 * Assigns the next local id and records the replica's name, which is what handleConnect
		 * sends for this partition.
		 */
		public void addPartition(ContentRouterContext context, EngineDef replica, 
			DocumentListContext.Partition partition, IndexMessage message)
		{
			int partitionId = partitionCount;
			this.indexNames[partitionId] = replica.getName();
			this.partitions[partitionId] = partition;
			++partitionCount;
			if(message != null) {
			    addMessage(partitionId, context, message);
			}
		}
		
		/**
		 * The field is cleared only when transport.release returns true; otherwise the transport
		 * stays held, so close can still close it.
		 */
		public void release()
		{
			if(transport != null && transport.release()) {
			    transport = null;
			}
		}
		
		/**
		 * Called through Session.close; closes any transport that has not already been released.
		 */
		@Override
        public void close()
		{
			if(transport != null) {
			    transport.close();
			    transport = null;
			}
		}
	}
}
