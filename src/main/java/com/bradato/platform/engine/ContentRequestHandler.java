/*
 * Serves one engine connection: a handshake opens indexing sessions on named engines, then a loop
 * reads framed requests until a closing frame arrives. handle drives the loop, and the inner
 * stream class holds the per-connection state. That state is the session array set at handshake,
 * scratch arrays refilled per frame, a reusable output buffer and a list of document results.
 * Document frames only add to that list until a result frame sends and clears it, while each
 * message frame is answered at once. A message bound for several engines runs in parallel on the
 * server's executor, and closing the stream ends every session opened.
 */
package com.bradato.platform.engine;

import com.bradato.client.streaming.DocumentSerializer;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.index.document.DocumentFeedback;
import com.bradato.lucene.util.Closeables;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.esb.GroupedMessageId;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.lucene.store.AlreadyClosedException;

/**
 * Responsible for processing content requests
 */ 
public class ContentRequestHandler {
	private static final BradatoLogger log = BradatoLogger.getLogger(ContentRequestHandler.class);
	private static final XMLSerializer serializer = XMLSerializer.getInstance();
	private static final DocumentSerializer docSerializer = new DocumentSerializer();
	
	/**
	 * Handles an incoming engine request for a document or message
	 * 
	 * @param server - The indexing server that owns the engine to which the data is being sent
	 * @param request - The request that sent the data
	 * @throws BradatoException if the connection or the processing fails
	 */
	public void handle(final EngineServer server, final EngineRequest request) throws BradatoException {
		// IOExceptions other than the three handled below become a connection error, and anything
		// else, including protocol errors thrown inside, is rewrapped as a runtime error.
		try {
			EngineTransport con = request.getTransport();
			try {
				// Blocking mode makes each refill wait for data instead of returning with nothing
				// read.
				con.configureBlocking(true);
				final DispatcherInputStream session = new DispatcherInputStream(server, request, con);
				try {
					// A false result (unauthorized or an engine offline) skips the loop, but the
					// handshake reply has already been sent and the finally block still closes any
					// sessions that did start.
					if (session.startSession(request)) {
						boolean open = true;
						while (open) {
							ContentFrameType header = session.readFrameHeader();
							switch (header) {
							case DOCUMENT:
								session.receiveDocument();
								break;
							case DOCUMENT_RESULT:
								session.sendDocumentResults();
								break;
								
							// The flag is cleared before sending, so the loop ends after this
							// frame even though results are still flushed.
							case DOCUMENT_RESULT_WITHCLOSE:
								open = false;
								session.sendDocumentResults();
								break;
								
							case INDEX_MESSAGE:
								session.receiveMessage();
								break;
								
							case INDEX_MESSAGE_WITHCLOSE:
								open = false;
								session.receiveMessage();
								break;
							case CLOSE_SESSION:
								open = false;
								session.closeSession();
								break;
								
							default:
								throw session.protocolError("Received unexpected frame: %s", header);
							}
						}
					}
				} finally {
					// Runs on every exit path so indexing sessions opened during the handshake are
					// always closed.
					session.close();
				}
			} catch (AlreadyClosedException e) {
				con.close();
			} catch (EOFException e) {
				con.close();
			} catch (AsynchronousCloseException e) {
				con.close();
			}
			
		} catch (IOException e) {
			throw new BradatoException(IndexEngineError.INDEXING_FAILED, e, "Connection Error: %s", LuceneUtils.getMessage(e));
		} catch (Throwable e) {
			throw new BradatoException(IndexEngineError.INDEXING_FAILED, e, "Runtime Error: %s", LuceneUtils.getMessage(e));
		}
	}
	
	/**
	 * Provides a basic backing store along with some convenience methods for 
	 * the communication protocol between the client and the document processing
	 * engine.
	 */
	private final class DispatcherInputStream extends InputStream {
		
		private final EngineTransport con;       
		private final ByteBuffer buffer;

		/**
		 * Indexed by the engine's position in the handshake list; an entry stays null if that
		 * engine could not start a session.
		 */
		private BradatoEngine.IndexingSession[] session = null;       
		private UUID channelId = null; 
		/**
		 * Scratch arrays refilled by readEngineSet on each frame; only the first count entries it
		 * returns belong to the current frame, and later entries may be stale.
		 */
		private BradatoEngine.IndexingSession[] routing = null;
		private BradatoEngine.IndexingSession[] delete = null;
		private BradatoEngine.IndexingSession[] nullRouting = null;
		/**
		 * Shared buffer used both to build replies and to hold the raw bytes of an incoming
		 * message.
		 */
		private final ChannelBuffer out = new ChannelBuffer(4096);
		private final List<ProcessingResult> docResults = new ArrayList<>();
		private final EngineServer server;
		private final EngineRequest request;
		/**
		 * Taken from the first engine that resolves and then reused for the feedback of every
		 * document on this connection.
		 */
		private ProcessingFeedbackDocumentTagger feedbackTagger = null;
		
		public DispatcherInputStream(EngineServer server, EngineRequest request, EngineTransport con) throws IOException {
			this.server = server;
			this.request = request;
			this.con = con;
			this.buffer = request.getInput();
		}

		/**
		 * Returns rather than throws, so callers write throw themselves and the compiler sees the
		 * branch end.
		 */
		private BradatoException protocolError(String message, Object...args) {
			return new BradatoException(IndexEngineError.INDEXING_FAILED, message, args);
		}

		/**
		 * Byte-at-a-time view of the transport handed to the document deserializer; returns -1 at
		 * end of stream, as InputStream requires.
		 */
		@Override
		public int read() throws IOException {
			while (!con.hasRemaining()) {
				try {
					con.refill();
				} catch (EOFException e) {
					return -1;
				}
			}
			return con.readUnsignedByte();
		}

		/**
		 * Starts an indexing session for the named engine.  Errors are logged but otherwise ignored. 
		 * @param channelId - used to associate log messages
		 * @param clientId - the client that is starting the session
		 * @param groupId - the {@link GroupedMessageId} to use for processing
		 * @param commitLock - Whether a commit lock should be obtained before processing
		 * @param name - the name of the engine
		 * @return an engine, if available
		 */
		private BradatoEngine.IndexingSession startSession(UUID channelId, UUID clientId, GroupedMessageId groupId, boolean commitLock, String name) {      
			// Engines are resolved as components under the request path, e.g. path "/idx" and name
			// "main" give "/idx/main".
			BradatoEngine engine = server.getComponent(request.getPath() + "/" + name);
			if (engine != null) {
	            try {
	            	if (feedbackTagger == null){
	            		feedbackTagger = engine.getFeedbackTagger();
	            	}
					// Any BradatoException is logged and turned into a null result, so one failing
					// engine does not abort the handshake.
					return engine.startSession(clientId, groupId, commitLock);
				} catch (BradatoException e) {
					if (e.getErrorCode() == IndexEngineError.OFFLINE_ERROR) {
						log.warn(IndexEngineError.OFFLINE_ERROR, "Node %s: Engine %s offline", channelId, name);
					} else {
						log.error(IndexEngineError.INDEXING_FAILED, e, "Node %s: Failed to start indexing session for engine %s", channelId, name);
					}
				}
			} else {
				log.error(IndexEngineError.INDEXING_FAILED, "Node %s: Failed to start indexing session for engine %s: engine not available", channelId, name);
			}
			return null;
		}
		
		/**
		 * Handshake layout: START_SESSION header, channel UUID, a char flag then an optional
		 * client UUID, a char commit-lock flag, the group id, an engine count, then that many
		 * engine names. The reply is the response ordinal as an int followed by the channel UUID.
		 */
		public boolean startSession(EngineRequest request) throws BradatoException, IOException {
			ContentFrameType header = readFrameHeader();
			if (header == ContentFrameType.START_SESSION) {
				boolean authenticated = request.isAuthenticated();
				channelId = readUUID();
				UUID clientId = (readChar() == 1) ? readUUID(): null;  // read client id if it was provided
				final boolean commitLock = readChar() == 1;
				GroupedMessageId groupId = readGroupId();
				int numEngines = readInt();
				// Accepts 1 to 4095 engines, so a corrupt count cannot allocate huge arrays.
				if (numEngines < 1 || numEngines >= 4096) {
					throw protocolError("Session Requested %d engines", numEngines);             
				}

				session = new BradatoEngine.IndexingSession[numEngines];              
				routing = new BradatoEngine.IndexingSession[numEngines]; 
				delete = new BradatoEngine.IndexingSession[numEngines];
				nullRouting = new BradatoEngine.IndexingSession[numEngines];

				log.debug("Node %s: Starting Session with %d engines", channelId, numEngines);               
				ContentFrameType response = ContentFrameType.SESSION_OK;
				for (int i = 0; i < numEngines; i++) {
					String engine = readString();
					// Every name is read even when unauthenticated, keeping the stream aligned.
					// One offline engine marks the reply offline, but later engines still get
					// sessions, which close() then ends.
					if (authenticated) {
					    session[i] = startSession(channelId, clientId, groupId, commitLock, engine);
					    if (session[i] == null) {
					        response = ContentFrameType.SESSION_OFFLINE;
					    }
					} else {
					    response = ContentFrameType.SESSION_UNAUTHORIZED;
					}
				}
				out.reset();
				out.writeInt(response.ordinal());
				out.writeUUID(this.channelId);
				out.writeTo(con);  
				return (response == ContentFrameType.SESSION_OK);
			}

			throw protocolError("Expected SESSION_REQUEST, received %s", header);
		}

		/**
		 * Unknown ids map to NOT_SUPPORTED, which is turned into a protocol error carrying the raw
		 * id in hex.
		 */
		private ContentFrameType readFrameHeader() throws BradatoException, IOException {
			int frameId = readInt();
			ContentFrameType type = ContentFrameType.valueOf(frameId);
			if (type != ContentFrameType.NOT_SUPPORTED) {
				return type;
			} else {
				throw protocolError("Illegal Frame Header 0x%x", frameId);
			}
		}
		
		/**
		 * The client must echo the channel id from the handshake; the reply echoes it back with
		 * SESSION_CLOSED.
		 */
		public void closeSession() throws BradatoException, IOException {
			UUID uuid = readUUID();
			if (uuid.equals(channelId)) {
				out.reset();
				out.writeInt(ContentFrameType.SESSION_CLOSED.ordinal());
				out.writeUUID(uuid);
				out.writeTo(con);  
			} else {
				throw protocolError("Invalid channel id: expected %s, received %s", this.channelId, uuid);
			}
		}

		/**
		 * Calls the transport's refill until the input buffer reports at least amount bytes;
		 * callers use it before every fixed-width read.
		 */
		private void refill(int amount) throws IOException {
			while (buffer.remaining() < amount) {
				con.refill();
			}
		}
		
		private char readChar() throws IOException {
			refill(2);
			return buffer.getChar();
		}

		private int readInt() throws IOException {
			refill(4);
			return buffer.getInt();
		}

		/**
		 * The two longs are read most significant first, matching the UUID(long, long)
		 * constructor.
		 */
		private UUID readUUID() throws IOException {
			refill(16);
			long most = con.readLong();
			long least = con.readLong();
			return new UUID(most, least);
		}

		/**
		 * Layout: name string, int length, that many ints, int child count. Length 0 yields null,
		 * yet the child count is still read so the next field lines up; length 2 with 5 and 7
		 * yields int[]{5, 7}.
		 */
		private GroupedMessageId readGroupId() throws IOException {
			String name = readString();
			int length = readInt();
			List<Integer> values = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				values.add(readInt());
			}
			int[] id = length != 0 ? new int[length]: null;
			for (int i = 0; i < length; i++) {
				id[i] = values.get(i);
			}
			int numberOfChildren = readInt();
			if (id != null) {
			    GroupedMessageId gid = new GroupedMessageId(name, id);
			    gid.setNumberOfChildren(numberOfChildren);
				return gid;
			} else {
				return null;
			}
		}

		/**
		 * Strings are an int count of 2-byte chars followed by the chars, so a count of 3 consumes
		 * 4 + 6 bytes; a count of 0 returns the empty string.
		 */
		private String readString() throws IOException {
			int length = readInt();
			if (length == 0) {
				return "";
			} else {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < length; i++) {
					builder.append(readChar());
				}
				return builder.toString();
			}
		}

		/**
		 * Copies in chunks of whatever is buffered: for 10000 bytes with 4096 buffered it copies
		 * 4096, refills, and repeats. refill(1) guarantees each pass copies at least one byte.
		 */
		private void readBytes(ChannelBuffer buffer, int amount) throws IOException {
			while (amount > 0) {
				refill(1);
				int c = Math.min(amount, con.remaining());
				con.readFully(buffer, c);
				amount -= c;
			}
		}

		/**
		 * Reads a count and then that many indexes into the handshake session array. For example,
		 * count 2 with indexes 0 and 3 fills selected[0] = session[0] and selected[1] =
		 * session[3]; the count cannot exceed the array length.
		 */
		private int readEngineSet(BradatoEngine.IndexingSession[] selected) throws BradatoException, IOException {
			int count = readInt();
			if (count <= selected.length) {
				for (int i = 0; i < count; i++) {
					int index = readInt();    
					selected[i] = session[index];
				}
				return count;
			} else {
				throw protocolError("Received invalid engine count: %d", count);                
			}
		}

		/**
		 * Resets before writing so a reply never carries bytes left from an earlier frame or
		 * message.
		 */
		private void sendObject(Object value) throws IOException {
			out.reset();
			out.writeObject(value);
			out.writeTo(con);        
		}

		public void sendDocumentResults() throws IOException {
			log.debug("Node %s: Sending %d Document Results", channelId, docResults.size());               
			sendObject(docResults);
			// Cleared after sending so the next batch holds only documents received after this
			// flush, in arrival order.
			docResults.clear();
		}

		/**
		 * The three engine sets arrive in this order before the serialized document. One feedback
		 * object collects the outcome from every engine, giving exactly one result per document.
		 */
		public void receiveDocument() throws BradatoException, IOException {
			int routeCount = readEngineSet(routing);
			int deleteCount = readEngineSet(delete);
			int nullCount = readEngineSet(nullRouting);
			IngestDocument doc = docSerializer.readIngestDocument(this);
			DocumentFeedback feedback = new DocumentFeedback(request.getPath(), feedbackTagger, doc);
			for (int i = 0; i < routeCount; i++) {
				log.trace("Node %s: Engine %s Processing Document %s", channelId, routing[i], doc.getId());
				routing[i].process(doc, feedback);
			}
			for (int i = 0; i < deleteCount; i++) {
				log.trace("Node %s: Engine %s Processing Delete %s", channelId, delete[i], doc.getId());
				delete[i].delete(doc, feedback);
			}
			for (int i = 0; i < nullCount; i++) {
				log.trace("Node %s: Engine %s Processing Null %s", channelId, nullRouting[i], doc.getId());
				nullRouting[i].processNullMessage(feedback);
			}			
			docResults.add(feedback.getProcessingResult());
		}

		/**
		 * Message frame layout: engine set, int byte length, then that many bytes of
		 * XML-serialized object.
		 */
		public void receiveMessage() throws BradatoException, IOException {
			int selectedCount = readEngineSet(routing);
			try {
				int amount = readInt();   
				out.reset();
				out.ensureCapacity(amount);
				readBytes(out, amount);
				Object obj = serializer.deserialize(out.inputStream());
				if (obj instanceof IndexMessage) {
					IndexMessage message = (IndexMessage)obj;
					ProcessingResult result = new ProcessingResult(message.getClientId(), request.getPath());
						// A single engine runs on the calling thread; with more, each is submitted
						// to the server and all are awaited before replying.
						if (selectedCount == 1) {
							// A returned AlreadyClosedException is rethrown so handle closes the
							// connection instead of reporting a result.
							AlreadyClosedException closed = new MessageProcessor(this.routing[0], message, result).call();
							if (closed != null) {
								throw closed;
							}
						} else {
							// run in parallel
							@SuppressWarnings("unchecked")
							Future<AlreadyClosedException>[] futures = new Future[selectedCount];

							for (int i = 0; i < selectedCount; i++) {
								futures[i] = server.submit(new MessageProcessor(this.routing[i], message, result));
							}

							for (int i = 0; i < selectedCount; i++) {
								try {
									AlreadyClosedException e = futures[i].get();
									if (e != null) {
										throw e;
									}
								} catch (AlreadyClosedException e) {
									throw e;
								} catch (Exception e) {
									synchronized (result) {
										result.fail(message, e);
									}
								}
							}
						}
					
						log.debug("Node %s: Sending Message Result for %s: %s", channelId, message, result);       
						// Exactly one result goes back per message, after every selected engine
						// has finished.
						sendObject(result);
				} else {
					throw protocolError("Received Unexpected Message: %s", obj);                   
				}   
			} catch (ClassNotFoundException e) {
				throw new BradatoException(IndexEngineError.INDEXING_FAILED, e, "Serialization Error Receiving Message");
			}
		}

		@Override
		public void close() {
			Closeables.close(session);
		}
	}

	/**
	 * Returns AlreadyClosedException instead of throwing it, so the caller can tell a closed index
	 * apart from ordinary failures, which are recorded in the shared result.
	 */
	private static final class MessageProcessor implements Callable<AlreadyClosedException> {
		private final BradatoEngine.IndexingSession engine;
		private final IndexMessage message;
		private final ProcessingResult result;

		public MessageProcessor(BradatoEngine.IndexingSession engine, IndexMessage message, ProcessingResult result) {
			this.engine = engine;
			this.message = message;
			this.result = result;
		}

		@Override
		public AlreadyClosedException call() {
		    // The logger's component name is set to the engine for the duration of the call and
		    // restored afterwards, since executor threads are reused across engines.
		    String previousComponent = BradatoLogger.getComponentNameHandle().get();
		    try {
		        BradatoLogger.getComponentNameHandle().set(engine.toString());
	    		try {
	    			log.debug("Engine %s Processing %s", engine, message);
	    			engine.process(message);
	    			return null;
	    		} catch (AlreadyClosedException e) {
	    			return e;
	    		} catch (BradatoException e) {
					synchronized (result) {
						result.fail(message, e);
					}
					return null;
				} catch (RuntimeException e) {
					synchronized (result) {
						result.fail(message, e);
					}
					return null;
				}
		    } finally {
		        BradatoLogger.getComponentNameHandle().set(previousComponent);
		    }
		}
	}
}
