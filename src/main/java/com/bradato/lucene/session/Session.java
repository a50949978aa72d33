/*
 * Runs one query's frame exchange between this node and its peer nodes, each addressed by a port
 * index into the node list given to open(). open() sizes the per-port arrays and wakes accepting
 * threads blocked in connect(SessionChannel, SessionConnection). Components then register
 * receivers and field contexts, and start() dials part of the peers while adopting the rest from
 * the incoming queue inside the selector loop. Outgoing frames are built in one shared buffer
 * (startFrame, sendFrame, clearFrame), and frames handed to receiveFrame are dispatched to
 * receivers, field contexts, child document readers or the sync point. sync(), flush() and close()
 * block the owning thread, selecting until peers respond or release their channels.
 */
package com.bradato.lucene.session;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.Closeables;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.RemoteDocConsumer;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.EngineTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.net.URI;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

/**
 * Node session over which data is shared and aggregated.  Data is sent and received from its owning
 * thread only, but may pause (in {@link #sync()}) to allow remote nodes to complete their work. 
 * 
 */
public class Session {
  
  private static final BradatoLogger log = BradatoLogger.getLogger(Session.class);
  /**
   * Starts empty; register(ChannelReceiver) grows it five slots at a time when full.
   */
  private static final ChannelReceiver[] DEFAULT_RECEIVERS = new ChannelReceiver[0];
  
  /**
   * Capacity of frameBuffer in bytes; any frame whose contents exceed 16384 bytes makes
   * ByteBuffer.put throw BufferOverflowException.
   */
  private static final int FRAME_MAX_SIZE=16*1024;
  
  /**
   * Unique ID - matched by thread which accepted socket connection.
   */
  private final int sessionId;
  /**
   * Supplies the selector and the transports; when null, getSelector() throws, so only a session
   * that never selects can work without it.
   */
  private final EngineClient client;
  private final SessionChannel channel;
  
  /** Physical port connecting to transport */
  private Selector selector;
  /**
   * Index of this node within ports; its entries in ports, fieldWriters and childDocReaders stay
   * null.
   */
  private volatile int localPort;
  /**
   * Resolved peer addresses, one per port; its length is the node count used by most loops.
   */
  private URI[] ports;
  /**
   * Session id of the peer at each port, sent in SessionConnection and handed to each PortChannel.
   */
  private int[] remoteSessions;
  private SyncPoint sync;
  
  //set at open() then only updated through server connect()
  protected PortChannel channels[];
  /**
   * Per-port flag set by an accepting thread and cleared by releaseServerPort; that thread stays
   * blocked in waitForClose while it is true.
   */
  private boolean[] openChannels;
  /**
   * Single reusable frame buffer: startFrame appends the type byte at the current position, so
   * every startFrame must be followed by clearFrame (done in finally blocks) before another frame
   * begins.
   */
  private final ByteBuffer frameBuffer;
  
  private static enum State { INIT, OPEN, CLOSE };
  /**
   * INIT until open(), CLOSE after disconnect(); read and written under the monitor so waiting
   * accepting threads see changes.
   */
  private State state = State.INIT;
  /**
   * Counts channels created plus one for the local port; isConnected() compares it with
   * ports.length.
   */
  private final AtomicInteger connected = new AtomicInteger(0);
  /**
   * Hands channels accepted on other threads to the owning thread, which drains it in
   * internalConnect.
   */
  private final BlockingQueue<IncomingChannel> incoming = new LinkedBlockingQueue<IncomingChannel>();
  /**
   * Indexed by receiver id, which is the registration order; frames carry that id as a VInt.
   */
  protected ChannelReceiver[] receivers = DEFAULT_RECEIVERS;
  private int receiverCount = 0;
  /**
   * Counts remote ChannelReceivers plus each GroupReceiver registration; isRemote() tests it.
   */
  private int remoteReceiverCount = 0;
  
  /**
   * Non-null while a request executes, which stops nested handleRequests calls from starting
   * another one.
   */
  private Request currentRequest = null;
  /**
   * FIFO of work produced by incoming request frames, run later by handleRequests on the owning
   * thread.
   */
  private final List<Request> requests = new ArrayList<>();

  // index matches PortChannel, to address local field reply to other end
  protected volatile SessionFieldWriter fieldWriters[]=null;
  private RemoteFieldContext remoteFields=null;
  private RemoteFieldContext remoteSorts=null;
  private RemoteFieldContext remoteFacets=null;
  private RemoteFieldContext remoteSampleFacets=null;
  private RemoteFieldContext remoteGroups=null;
  private ChildDocReader childDocReader=null;
  /**
   * Readers serving child document requests from each remote port; the localPort slot stays null
   * and its reader is kept in childDocReader.
   */
  private ChildDocReader[] childDocReaders=null;

  private DocConsumer facetReceiver=null;
  private GroupReceiver groupReceiver=null;
  
  /**
   * Construction time until open() replaces it with the request header's timestamp.
   */
  private long timestamp=System.currentTimeMillis();
  
  /**
   * Accumulated blocking select time and call count, reported by explain() with the sync time.
   */
  private long selectTimeNanos=0;
  private int selectCount=0;
  private long syncTimeNanos=0;

  /** Set once {@link #start()} is called; no components may be registered afterwards. */
  private volatile boolean started=false;
  
  //////////////////////////
  public Session(EngineClient client, SessionChannel channel, int id) {
    
    super();
    this.client = client;
    this.channel = channel;
    this.sessionId = id;
    this.frameBuffer = ByteBuffer.allocate(FRAME_MAX_SIZE);
  }
  
  /**
   * Returns an explanation of the session.
   *
   * @return A {@link QueryExplain} holding select and sync timings, the remote field
   *    contexts and the channels of the local session.
   */
  public QueryExplain explain(){
    // Timing counters appear only once at least one select has run; each section appears only for
    // components that exist.
    QueryExplain result = new QueryExplain();
    if(selectCount>0){
      result.addCounter("select-count", selectCount);
      result.addTimeNanos("select-time", selectTimeNanos);
      result.addTimeNanos("sync-time", syncTimeNanos);
    }
    if(childDocReader!=null){
      result.add("child-docs", childDocReader.explain());
    }
    if(remoteFields!=null){
      result.add("remote-fields", remoteFields.explain());
    }
    if(remoteSorts!=null){
      result.add("remote-sort", remoteSorts.explain());
    }
    if(remoteFacets!=null){
      result.add("remote-facet", remoteFacets.explain());
    }
    if(remoteSampleFacets!=null){
      result.add("remote-sample-facet", remoteSampleFacets.explain());
    }
    if( remoteGroups != null ) {
      result.add("remote-group-by", remoteGroups.explain());
    }
    if(channels!=null){
      List<QueryExplain> channelExplain = new ArrayList<QueryExplain>(channels.length);
      for(PortChannel channel : channels){
        if(channel!=null){
          channelExplain.add(channel.explain());
        }
      }
      result.add("channels", channelExplain);
    }
    return result;
  }
  
  /**
   * Returns the number of bits needed to hold
   * the maximum unique logical port for this session component.  Only valid post-open.
   * 
   * @return int port shift
   */
  public int portShift() {
    
    // With one port, highestOneBit(0) is 0 and numberOfTrailingZeros(0) is 32, so the general
    // formula would return 33.
    if (ports.length == 1) {
      return 0;
    }
    
    // Bits for the highest index ports.length-1: with 5 ports, highestOneBit(4)=4, trailing zeros
    // 2, plus 1 gives 3 bits; with 4 ports, highestOneBit(3)=2 gives 2 bits.
    return Integer.numberOfTrailingZeros(Integer.highestOneBit(ports.length - 1)) + 1;
  }
  
  public int getSessionId() {
    return sessionId;
  }  

  /**
   * Local port.
   * 
   * @return port number
   */
  public int getLocalPort() {
    return localPort;
  }
  
  /**
   * Only valid within session processing thread post construction.
   * 
   * @return total port count
   */
  public int getPortCount() {
    return ports.length;
  }
  
  public static int getPortCount(Session session) {
    // A null session stands for a single local port.
    return (session != null) ? session.getPortCount() : 1;
  }
  
  public boolean isConnected() {
    // Valid only after open() has set ports.
    return connected.get() == ports.length;
  }

  public boolean isRemote() {
    return remoteReceiverCount > 0;
  }

  public long getTimeStamp(){
    return timestamp;
  }

  //////// CONFIGURATION ////////
  
  public synchronized void open(SessionQueryRequest header, SessionSearchRequest request){
    localPort = request.getLocalPort();
    timestamp = header.getTimeStamp();
    String[] nodes = request.getPorts();
    sync = new SyncPoint(localPort, nodes.length);
    ports = new URI[nodes.length];
    channels = new PortChannel[nodes.length];
    openChannels = new boolean[nodes.length];
    fieldWriters = new SessionFieldWriter[nodes.length];
    remoteSessions=request.getSessionId();

    // Skips localPort, leaving its address and field writer null.
    for(int i=0;i<nodes.length;i++) {
      if(i!=localPort){
        fieldWriters[i]=new SessionFieldWriter(this, i);
        ports[i] = SessionUtils.resolve(nodes[i]);
      }
    }
    state=State.OPEN;
    // Wakes connect(SessionChannel, SessionConnection) calls waiting while state is INIT.
    notifyAll();
  }
  
  private void assertNotConnected() {
    // Tests the started flag, not the connection count, so registration closes as soon as start()
    // begins.
    if (started) {
      throw new IllegalStateException("All components must be registered prior to " +
      		"starting session");
    }
  }
  
  public void register(GroupReceiver receiver) {
    assertNotConnected();
    this.groupReceiver=receiver;
    // A group receiver alone marks the session remote.
    remoteReceiverCount++;
  }
  
  public void registerFacetReceiver(DocConsumer value){
    assertNotConnected();
    this.facetReceiver = value;
  }
  
  /**
   * Returns null and registers nothing when builder is null; a second registration for the same
   * request type replaces the first.
   */
  public RemoteFieldContext registerFields(FrameType request, DocumentBuilder builder) { 
    assertNotConnected();
    if(builder!=null){
      RemoteFieldContext result=new RemoteFieldContext(this, builder, request);
      switch(request){
        case FIELD_REQUEST:
          remoteFields=result;
          return result;
        case SORT_REQUEST:
          remoteSorts=result;
          return result;
        case GROUPBY_REQUEST:
          remoteGroups=result;
          return result;
        case FACET_REQUEST:
          remoteFacets=result;
          return result;
        case FACET_SAMPLE_REQUEST:
          remoteSampleFacets=result;
          return result;
        default:
          throw new IllegalArgumentException("Cannot register fields for "+request);
      }
    }
    return null;
  }
  
  /**
   * Register component for callback when communicating information received from remote
   * node component.
   * 
   * @param receiver component that receives rows and terms from remote nodes
   * @return unique component id
   */
  public int register(ChannelReceiver receiver){
    // Ids follow registration order; incoming frames look up receivers by the id read from the
    // wire, so an id never registered fails there.
    assertNotConnected();
    if(receiver.isRemote()){
      remoteReceiverCount++;
    }
    if(receiverCount==receivers.length){
      // Example: the first call grows 0 to 5 slots, the sixth grows 5 to 10.
      receivers=Arrays.copyOf(receivers, receiverCount+5);
    }
    int receiverId=receiverCount;
    receivers[receiverId]=receiver;
    receiverCount++;
    
    return receiverId;
  }
  
  /**
   * Number of ports this session will connect to in an effort to avoid physical duplicates.
   * 
   * @return count of remote nodes
   */
  public int getOutgoingCount() {
    // Each node dials the next ports in ring order and accepts the others, so each pair connects
    // once. Odd counts: 5 ports each dial 2, ten links in all. Even counts: with 4 ports, nodes 0
    // and 1 dial 2 and nodes 2 and 3 dial 1, giving the six pairs.
    if (ports.length % 2 == 1) {
      return ports.length / 2;
    }
    else {
      if (localPort < ports.length / 2) {
        return ports.length / 2;
      }
      else {
        return (ports.length / 2) - 1;
      }
    }
  }
  
  /**
   * Synchronized because accepting threads reach it through connect() to wake the selector.
   */
  protected synchronized Selector getSelector() throws IOException {
    if (selector == null) {
      if(client==null){
        throw new RuntimeException("cross-node session not possible: nio transport not configured");
      }
      selector = client.getSelector();
    }
    return selector;
  }
  
  //////////////// OPERATIONS ////////////////  
  /**
   * Connect to remote ports and block until all ports are connected.
   * 
   * @throws IOException 
   */
  public void start() throws IOException {
    if(started){
      throw new IllegalStateException("Already started");
    }
    // Set before any work, so registration is refused even if the connection steps below throw.
    started=true;
    try{
      // initialize child doc readers.
      if(childDocReaders==null){
        childDocReaders=new ChildDocReader[channels.length];
        for(int i=0;i<channels.length;i++){
          if(i==localPort){
            childDocReader=new ChildDocReader(this, i);
          }else{
            childDocReaders[i]=new ChildDocReader(this, i);
          }
        }
      }
      
      if (connected.get() < ports.length) {
        Selector s = getSelector();

        PortChannel[] outgoing = new PortChannel[getOutgoingCount()];
        for (int i = 0; i < outgoing.length; i++) {
          // Ring order: localPort 3 of 5 dials ports 4 and 0.
          int port = (localPort + i + 1) % ports.length;
          channels[port] = new PortChannel(s, connect(ports[port]), port, remoteSessions[port]);
          outgoing[i] = channels[port];
          // Counted when the channel object is created, before the handshake completes.
          connected.incrementAndGet();
        }
        // Counts the local port itself, so a full session reaches ports.length.
        connected.incrementAndGet();
        connect(outgoing);
      }
    }
    catch(BradatoException e){
      throw new RuntimeException(e);
    }
  }
  
  /**
   * First loop queues a SessionConnection on each outgoing buffer, retrying buffers that lacked
   * room and selecting between passes; second loop selects until every port, including the local
   * one counted by established=1, is established.
   */
  private void connect(PortChannel[] dest) throws IOException {
    int sent = 0, established = 1;
    while (sent < dest.length) {
      for (int i = 0; i < dest.length; i++) {
        PortChannel channel = dest[i];
        if (channel != null) {
          SessionConnection message = new SessionConnection(localPort, channel.sessionId);
          if (message.put(channel.getOutputBuffer())) {
            channel.resume();
            dest[i] = null;
            sent++;
          }
        }
      }
      established += internalConnect();
    }
    while (established < ports.length) {
      established += internalConnect();
    }
    
  }
  
  /**
   * One select of up to one second; established counts channels whose handleConnect reports
   * success plus each accepted channel adopted from the incoming queue.
   */
  private int internalConnect() throws IOException {
    long startTime=System.nanoTime();
    getSelector().select(1000);
    selectTimeNanos+=System.nanoTime()-startTime;
    selectCount++;
    int established = 0;
    Set<SelectionKey> selected = getSelector().selectedKeys();
    Iterator<SelectionKey> iter = selected.iterator();
    while (iter.hasNext()) {
      SelectionKey key = iter.next();
      SelectChannel channel = (SelectChannel)key.attachment();
      if (channel.handleConnect(this, key)) {
        established++;
      }
      // Selected keys are not removed by the selector, so each must be removed after handling or
      // it reappears on the next select.
      iter.remove();
    }
    
    for (IncomingChannel c = incoming.poll(); c != null; c = incoming.poll()) {
      // Accepted channels are wrapped on the owning thread and their pending events processed
      // immediately.
      channels[c.port] = new PortChannel(getSelector(), c.channel, c.port, remoteSessions[c.port]);
      connected.incrementAndGet();
      channels[c.port].processEvents(this);
      established++;
    }
    return established;
  }

  /**
   * Opens a transport and sends the QueryDispatch request before the channel is used; IOExceptions
   * become unchecked.
   */
  private EngineTransport connect(URI uri) throws BradatoException {
    try{
      EngineTransport transport=client.connect(uri);
      transport.sendRequest(uri, "QueryDispatch");
      return transport;
    }catch(IOException e){
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Pairs an accepted channel with the port it claims, for handoff through the incoming queue.
   */
  private static final class IncomingChannel {
    protected final SessionChannel channel;
    protected final int port;
    
    public IncomingChannel(SessionChannel channel, int port) {
      this.channel = channel;
      this.port = port;
    }
  }
  
  /**
   * Runs on the accepting thread. It waits for open(), replies with CONNECT, queues the channel
   * for the owning thread and then blocks until the port is released or the session closes; wait
   * releases the monitor so open() and disconnect() can run meanwhile.
   */
  public synchronized void connect(SessionChannel channel, SessionConnection message) throws IOException {
    int port = message.getPort();

    //signal the connection in flight
    try {
      // Re-checks every second in case a notify is missed.
      while (state==State.INIT) {
        wait(1000);
      }
      if(state==State.CLOSE){
        throw new ChannelClosedException();
      }
      
      channel.write(FrameType.CONNECT);
      channel.flush();
      openChannels[port] = true;
      incoming.put(new IncomingChannel(channel, port));
      // Interrupts a blocking select on the owning thread so the queued channel is adopted
      // promptly.
      getSelector().wakeup();
      
      waitForClose(port);
    }
    catch(InterruptedException e){
      throw new RuntimeException(e);
    }
  }
  

  private synchronized void waitForClose(int port) throws InterruptedException {
    //wait until released, or connection closed
    while (openChannels[port] && state!=State.CLOSE) {
      wait(1000);
    }
  }

  protected synchronized void releaseServerPort(int port){
    channels[port] = null;
    openChannels[port] = false;
    // Wakes the accepting thread parked in waitForClose for this port.
    notifyAll();
  }

  protected synchronized void releaseClientPort(int port){
    // No notify: no thread waits on client ports.
    channels[port] = null;
  }


  /**
   * First byte is the frame type; each handler reads the rest in the order its send method wrote
   * it. Request frames only queue work, run later by handleRequests. Value frames go to
   * source.fields, which the *_TERM_START and CHILD_ROW_START frames connect and ROW_END resets.
   * MATCH_START stores a receiver and doc on the channel for the MATCH_CHILD and MATCH_END frames
   * that follow.
   */
  protected FrameType receiveFrame(PortChannel source, ByteBuffer data) throws IOException {
    byte frameId = data.get();
    FrameType frame=FrameType.decode(frameId);
    switch (frame) {
      case FIELD_REQUEST:
        requests.add(remoteFields.receive(source.port, data));
        break;
      case SORT_REQUEST:
        requests.add(remoteSorts.receive(source.port, data));
        break;
      case GROUPBY_REQUEST:
        requests.add(remoteGroups.receive(source.port, data));
        break;
      case FACET_REQUEST:
        requests.add(remoteFacets.receive(source.port, data));
        break;
      case FACET_SAMPLE_REQUEST:
        requests.add(remoteSampleFacets.receive(source.port, data));
        break;
      case CONNECT:
        // Marks the handshake reply from the accepting side.
        source.established = true;
        break;
      case SHUTDOWN:
        break;
      case MATCH_START:
        receiveMatchStart(source, data);
        break;
      case MATCH_CHILD:
        receiveMatchChild(source, data);
        break;
      case MATCH_END:
        receiveMatchEnd(source, data);
        break;
      case FACET_DOC:
        receiveFacetDoc(data);
        break;
      case END_FIELDS:
        source.fields.finish();
        break;
      case FIELD_NAME:
        source.fields.receiveFieldName(data);
        break;
      case FIELD_ID:
        source.fields.receiveFieldId(data);
        break;
      case TRUE_VALUE:
        source.fields.receiveBooleanValue(true);
        break;
      case FALSE_VALUE:
        source.fields.receiveBooleanValue(false);
        break;
      case INTEGER_VALUE:
        source.fields.receiveIntegerValue(data);
        break;
      case LONG_VALUE:
        source.fields.receiveLongValue(data);
        break;
      case DATE_VALUE:
        source.fields.receiveDateValue(data);
        break;
      case MONEY_VALUE:
        source.fields.receiveMoneyValue(data);
        break;
      case DECIMAL_VALUE:
        source.fields.receiveDecimalValue(data);
        break;
      case FLOAT_VALUE:
        source.fields.receiveFloatValue(data);
        break;
      case DOUBLE_VALUE:
        source.fields.receiveDoubleValue(data);
        break;
      case POINT_VALUE:
        source.fields.receivePointValue(data);
        break;
      case STRING_VALUE:
        source.fields.receiveStringValue(data);
        break;
      case LSTRING_VALUE:
        source.fields.receiveLongString(data);
        break;
      case LSTRING_CHUNK:
        source.fields.receiveStringChunk(data);
        break;
      case BYTES_VALUE:
        source.fields.receiveBytesValue(data);
        break;
      case LBYTES_VALUE:
        source.fields.receiveLongBytes(data);
        break;
      case LBYTES_CHUNK:
        source.fields.receiveBytesChunk(data);
        break;
      case RECTANGLE_VALUE:
        source.fields.receiveRectangleValue(data);
        break;
      case CIRCLE_VALUE:
        source.fields.receiveCircleValue(data);
        break;
      case ELLIPSE_VALUE:
        source.fields.receiveEllipseValue(data);
        break;
      case POLYGON_VALUE:
        source.fields.receivePolygonValue(data);
        break;
      case POLYGON_POINT:
        source.fields.receivePolygonPoint(data);
        break;
      case FACET_DOCUMENT_REQUEST:
        // Requests are served by the reader bound to the asking port; replies below go to the
        // local reader.
        requests.add(childDocReaders[source.port].receiveRequest(data, true));
        break;
      case CHILD_DOCUMENT_REQUEST:
        requests.add(childDocReaders[source.port].receiveRequest(data, false));
        break;
      case CHILD_DOCUMENT_BATCH:
        childDocReader.receiveBatch(data);
        break;
      case CHILD_DOCUMENT:
        childDocReader.receiveDocument(data);
        break;
      case END_CHILD_DOCUMENTS:
        childDocReader.finish();
        break;
      case GROUP_DATA:
        receiveGroupData( source.port, data );
        break;
      case GROUP_FOOTER:
        receiveGroupFooter( source.port, data );
        break;
      case ROOT_DOCUMENT:
        receiveRowTerm(source, data, true);
        break;
      case CLAUSE_DOCUMENT:
        receiveRowTerm(source, data, false);
        break;
      case ROOT_INT_TERM:
        receiveRowIntTerm( source, data, true );
        break;
      case CLAUSE_INT_TERM:
        receiveRowIntTerm( source, data, false );
        break;
      case ROOT_LONG_TERM:
        receiveRowLongTerm( source, data, true );
        break;
      case CLAUSE_LONG_TERM:
        receiveRowLongTerm( source, data, false );
        break;
      case ROOT_TERM_START:
        source.fields.connect(receiveRowTerm(source, data, true));
        break;
      case CHILD_TERM_START:
        source.fields.connect(receiveRowTerm(source, data, false));
        break;
      case CHILD_ROW_START:
        receiveChildRowStart(source, data);
        break;
      case ROW_END:
        receiveRowEnd(source, data);
        break;
      case SYNC:
        sync.receive(source.port);
        break;
      default:
        // Logs the raw byte in hex since the decoded frame did not match any case.
        log.info("INVALID FRAME: "+frame+"("+Integer.toHexString(frameId&0xFF)+")");
        throw new RuntimeException("Invalid Frame: "+frame);
    }
    return frame;
  }
  
  protected void disconnect(int port) {
    // Tells the sync point the port is gone.
    sync.disconnect(port);
  }

  //////////////// SYNC, ASYNC THREAD PAUSE ////////////////
  
  /**
   * Send SYNC frame to all ports, and pause to allow other nodes to approach the sync point before
   * continuing.
   * 
   * @throws IOException 
   */
  public int sync() throws IOException {
    // Sends SYNC to every other port, retrying full buffers while selecting, flushes, then selects
    // until the sync point reports completion; SYNC frames from peers reach sync.receive through
    // receiveFrame.
    long startTime=System.nanoTime();
    int syncId = sync.start();
    boolean[] sent = new boolean[ports.length];
    int done = 1;
    // The local port needs no frame and counts as already done.
    sent[localPort] = true;
    while (done < ports.length) {
      for (int i = 0; i < ports.length; i++) {
        if (!sent[i] && channels[i].put(FrameType.SYNC)) {
          sent[i] = true;
          done++;
        }
      }
      select();
    }
    flush();
    while (! sync.finish()) {
      select();
    }
    syncTimeNanos+=System.nanoTime()-startTime;
    return syncId;
  }
  
  //////////////// CHILD DOCUMENTS ////////////////  
  public int getChildDocs(int dport, int receiverId, int doc, boolean facetChildren, RemoteDocConsumer docs) throws IOException{
    // Delegates to the local reader, which collects documents sent back by remote ports.
    return childDocReader.getDocuments(dport, receiverId, doc, facetChildren, docs);
  }
  
  //////////////// FACET DOCUMENT ////////////////
  public void sendFacetDoc(int dport, int doc) throws IOException {
    // Layout: type byte, int doc; the receiver passes the doc to facetReceiver.
    ByteBuffer frame = startFrame(FrameType.FACET_DOC);
    try {
      frame.putInt(doc);
      sendFrame(dport, frame);
    }
    finally {
      clearFrame(frame);
    }
  }
  public void receiveFacetDoc(ByteBuffer data) throws IOException {
    int doc=data.getInt();
    facetReceiver.addDoc(doc);
  }
  
  //////////////// FIELD RECEIVERS ////////////////  
  public FieldReceiver getFieldReceiver(int port) {
    // Null for localPort.
    return fieldWriters[port];
  }
  
  /**
   * Construct a field receiver that sends to all local and remote components
   * 
   * @return {@link FieldReceiver} to fan out
   */
  public FieldReceiver broadcastReceiver(FieldReceiver localReceiver) {
    // The local receiver fills the localPort slot so one writer reaches every node.
    BroadcastFieldWriter broadcastWriter=new BroadcastFieldWriter(fieldWriters);
    broadcastWriter.connect(localReceiver, localPort);
    return broadcastWriter;
  }
  
  ////////////////  PARENT/CHILD RELATIONSHIP HANDLING ////////////////
  public void broadcastDocStart(int receiverId, int docId, float score) throws IOException {
    for (int i = 0; i < channels.length; i++) {
      if (i == localPort) {
        receivers[receiverId].startChildRow(localPort, docId, score);
      }
      else {
        sendChildRowStart(i, receiverId, docId, score);
      }
    }
  }
  
  public void startRow(int dport, int receiverId, BytesRef key, boolean parent, int doc, float score) throws IOException{
    if (parent) {
      sendTerm(FrameType.ROOT_TERM_START, dport, receiverId, key, doc, score);
    }
    else {
      sendTerm(FrameType.CHILD_TERM_START, dport, receiverId, key, doc, score);
    }
  }
  
  public void broadcastDocEnd(int receiverId) throws IOException {
    for (int i = 0; i < channels.length; i++) {
      if (i == localPort) {
        receivers[receiverId].endRow(localPort);
      }
      else {
        endRow(i, receiverId);
      }
    }
  }
  
  /**
   * Layout: type byte, VInt receiver id; the receiving side ends the row and resets its field
   * state for the channel.
   */
  public void endRow(int port, int receiverId) throws IOException {
    ByteBuffer frame = startFrame(FrameType.ROW_END);
    try {
      SessionUtils.putVInt(frame, receiverId);
      sendFrame(port, frame);
    }
    finally {
      clearFrame(frame);
    }
  }
  
  /**
   * Score travels as raw float bits, read back with intBitsToFloat.
   */
  private void sendChildRowStart(int port, int receiverId, int doc, float score) throws IOException {
    ByteBuffer frame = startFrame(FrameType.CHILD_ROW_START);
    try {
      SessionUtils.putVInt(frame, receiverId);
      frame.putInt(doc);
      frame.putInt(Float.floatToIntBits(score));
      sendFrame(port, frame);
    }
    finally {
      clearFrame(frame);
    }
  }
  public void receiveChildRowStart(PortChannel source, ByteBuffer data) throws IOException {
    int receiverId=SessionUtils.getVInt(data);
    int doc=data.getInt();
    float score=Float.intBitsToFloat(data.getInt());
    FieldReceiver r = receivers[receiverId].startChildRow(source.port, doc, score);
    // Value frames that follow on this channel feed the returned receiver.
    source.fields.connect(r);
  }
  
  /**
   * Reads VInt id, int doc, float score, VInt length and bytes. The channel's BytesRef is reused
   * and grown as needed, so a receiver keeping the term past this call must copy it.
   */
  private FieldReceiver receiveRowTerm(PortChannel source, ByteBuffer data, boolean parent) throws IOException {
    ChannelReceiver receiver=receivers[SessionUtils.getVInt(data)];
    int doc = data.getInt();
    float score = data.getFloat();
    BytesRef term = source.reuseBytesRef;
    term.length=SessionUtils.getVInt(data);
    if (term.bytes.length < term.length) {
      term.bytes = ArrayUtil.grow(term.bytes, term.length);
    }
    data.get(term.bytes, 0, term.length);
    if(parent){
      return receiver.startParentRow(term, source.port, doc, score);
    }else{
      return receiver.startChildRow(term, source.port, doc, score);
    }
  }

  /**
   * Read the next term from the buffer and pass it to the ChannelReceiver.
   * @param  source the source PortChannel
   * @param  data the frame data
   * @param  parent true if the source is a parent
   * @throws IOException
   */
  private void receiveRowIntTerm(PortChannel source, ByteBuffer data, boolean parent) throws IOException {
    // Layout after the type byte: VInt receiver id, int doc, float score, int term.
    ChannelReceiver receiver=receivers[SessionUtils.getVInt(data)];
    int doc = data.getInt();
    float score = data.getFloat();
    int term = data.getInt();
    receiver.handleNumericTerm(parent, term, source.port, doc, score);
  }

  /**
   * Read the next term from the buffer and pass it to the ChannelReceiver.
   * @param  source the source PortChannel
   * @param  data the frame data
   * @param  parent true if the source is a parent
   * @throws IOException
   */
  private void receiveRowLongTerm(PortChannel source, ByteBuffer data, boolean parent) throws IOException {
    // Same as the int form but the term is an 8-byte long.
    ChannelReceiver receiver=receivers[SessionUtils.getVInt(data)];
    int doc = data.getInt();
    float score = data.getFloat();
    long term = data.getLong();
    receiver.handleNumericTerm(parent, term, source.port, doc, score);
  }


  
  public void receiveRowEnd(PortChannel source, ByteBuffer data) throws IOException {
    int receiverId=SessionUtils.getVInt(data);
    receivers[receiverId].endRow(source.port);
    // Clears the field receiver connected by the row's start frame.
    source.fields.reset();
  }

  //////////////// EXPORT COLUMN GROUP ////////////////  
  public void sendGroupData(int dport, byte[] buffer, int length) throws IOException{
    // Layout: VInt length then that many bytes; length plus header must fit in the 16 KiB frame
    // buffer.
    ByteBuffer frame=startFrame(FrameType.GROUP_DATA);
    try{
      SessionUtils.putVInt(frame, length);
      frame.put(buffer, 0, length);
      sendFrame(dport, frame);
    }
    finally {
      clearFrame(frame);
    }
  }
  
  public void sendGroupFooter(int dport, int maxTermLength) throws IOException{
    ByteBuffer frame=startFrame(FrameType.GROUP_FOOTER);
    try{
      SessionUtils.putVInt(frame, maxTermLength);
      sendFrame(dport, frame);
    }
    finally {
      clearFrame(frame);
    }
  }
  
  private void receiveGroupData(int port, ByteBuffer data) throws IOException {
    int length=SessionUtils.getVInt(data);
    // Checks the declared length against the bytes left before handing the buffer to the group
    // receiver.
    if(data.remaining()>=length){
      groupReceiver.receiveGroupData(port, length, data);
    }else{
      throw new BufferUnderflowException();
    }
  }
  
  private void receiveGroupFooter(int port, ByteBuffer data) throws IOException {
    int maxTermLength=SessionUtils.getVInt(data);
    groupReceiver.receiveGroupFooter(port, maxTermLength);
  }
  //////////////// EXPORT TERMS ////////////////

  public void sendIntTerm(int dport, int receiverId, int key, boolean parent, int doc, float score) throws IOException {
    ByteBuffer frame=startFrame(parent?FrameType.ROOT_INT_TERM:FrameType.CLAUSE_INT_TERM);
    try{
      SessionUtils.putVInt(frame, receiverId);
      frame.putInt(doc);
      frame.putFloat(score);
      frame.putInt(key);
      sendFrame(dport,frame);
    }
    finally {
      clearFrame(frame);
    }
  }

  public void sendLongTerm(int dport, int receiverId, long key, boolean parent, int doc, float score) throws IOException {
    ByteBuffer frame=startFrame(parent?FrameType.ROOT_LONG_TERM:FrameType.CLAUSE_LONG_TERM);
    try{
      SessionUtils.putVInt(frame, receiverId);
      frame.putInt(doc);
      frame.putFloat(score);
      frame.putLong(key);
      sendFrame(dport,frame);
    }
    finally {
      clearFrame(frame);
    }
  }

  /**
   * Same layout as startRow, but ROOT_DOCUMENT and CLAUSE_DOCUMENT do not connect a field receiver
   * on arrival.
   */
  public void sendDocument(int dport, int receiverId, BytesRef key, boolean parent, int doc, float score) throws IOException {
    if(parent){
      sendTerm(FrameType.ROOT_DOCUMENT, dport, receiverId, key, doc, score);
    }else{
      sendTerm(FrameType.CLAUSE_DOCUMENT, dport, receiverId, key, doc, score);
    }
  }
  
  private void sendTerm(FrameType type, int dport, int receiverId, BytesRef key, int doc, float score) throws IOException {
    ByteBuffer frame=startFrame(type);
    try{
      SessionUtils.putVInt(frame, receiverId);
      frame.putInt(doc);
      frame.putFloat(score);
      SessionUtils.putVInt(frame, key.length);
      frame.put(key.bytes, key.offset, key.length);
      sendFrame(dport,frame);
    }
    finally {
      clearFrame(frame);
    }
  }
  
  /**
   * Opens a MATCH_START, MATCH_CHILD..., MATCH_END sequence whose receiver and doc are held on the
   * receiving channel.
   */
  public void startMatch(int receiverId, int dport, int doc) throws IOException {
    ByteBuffer frame=startFrame(FrameType.MATCH_START);
    try{
      SessionUtils.putVInt(frame, receiverId);
      frame.putInt(doc);
      sendFrame(dport,frame);
    }
    finally {
      clearFrame(frame);
    }
  }
  
  private void receiveMatchStart(PortChannel source, ByteBuffer data) {
    source.receiver = receivers[SessionUtils.getVInt(data)];
    source.doc = data.getInt();
  }

  
  public void sendMatchChild(int dport, int port, int doc) throws IOException {
    ByteBuffer frame = startFrame(FrameType.MATCH_CHILD);
    try{
      SessionUtils.putVInt(frame, port);
      frame.putInt(doc);
      sendFrame(dport,frame);
    }
    finally {
      clearFrame(frame);
    }
  }
  
  private void receiveMatchChild(PortChannel source, ByteBuffer data) throws IOException {
    int port = SessionUtils.getVInt(data);
    int doc = data.getInt();
    source.receiver.collectChild(source.doc, port, doc);
  }

  
  public void endMatch(int dport, float score, float childScore) throws IOException {
    ByteBuffer frame = startFrame(FrameType.MATCH_END);
    try{
      frame.putFloat(score);
      frame.putFloat(childScore);

      sendFrame(dport,frame);
    }
    finally {
      clearFrame(frame);
    }
  }
  
  private void receiveMatchEnd(PortChannel source, ByteBuffer data) throws IOException {
    float score = data.getFloat();
    float childScore = data.getFloat();
    source.receiver.collectParent(source.doc, score, childScore);
  }
  
  /**
   * Retries until the channel has room, selecting and running queued requests between attempts.
   */
  public void send(int port, FrameType frameType) throws IOException {
    PortChannel dest = channels[port];
    while (!dest.put(frameType)) {
      select();
    }
  }
  
  protected ByteBuffer startFrame(FrameType frame) {
    frameBuffer.put(frame.encode());
    return frameBuffer;
  }
  
  protected void sendFrame(int port, ByteBuffer frame) throws IOException {
    PortChannel dest = channels[port];
    // Flip makes the written bytes readable; clearFrame resets the buffer afterwards.
    frame.flip();
    while (! dest.put(frame)) {
      // Uses internalSelect, which runs no queued requests, so nothing else uses frameBuffer while
      // this frame is pending.
      internalSelect();
    }
  }
  
  protected void clearFrame(ByteBuffer frame) throws IOException {
    frame.clear();
    // Runs queued requests now that the shared buffer is free.
    handleRequests();
  }
  
  /**
   * Throws at once for a closed channel; otherwise waits for one select round.
   */
  public void waitFor(int port) throws IOException {
    if (channels[port].isClosed()) {
      throw new ChannelClosedException();
    }
    select();
  }
  
  /**
   * Non-blocking poll: processes ready events and queued requests without waiting.
   */
  public void yield() throws IOException {
    Selector s=getSelector();
    long startTime=System.nanoTime();
    s.selectNow();
    selectTimeNanos+=System.nanoTime()-startTime;
    selectCount++;
    handleEvents(s);
    handleRequests();
  }
  
  private void internalSelect() throws IOException {
    Selector s = getSelector();
    long startTime=System.nanoTime();
    if (s.select(1000) == 0) {
    }
    selectTimeNanos+=System.nanoTime()-startTime;
    selectCount++;
    handleEvents(s);
  }
  
  /**
   * Blocks up to one second, then runs queued requests.
   */
  public void select() throws IOException {
    internalSelect();
    handleRequests();
  }
  
  private void handleEvents(Selector s) throws IOException {
    Iterator<SelectionKey> iter = s.selectedKeys().iterator();
    while (iter.hasNext()) {
      SelectionKey key = iter.next();
      SelectChannel channel = (SelectChannel)key.attachment();
      // Each channel handles its own ready operations; the key is removed afterwards so it is not
      // seen again.
      channel.handleEvent(this, key);
      iter.remove();
    }
  }
  
  private void handleRequests() throws IOException {
    // The currentRequest guard makes nested calls return, so requests run one at a time in arrival
    // order; the finally clears it even when execute throws, leaving later requests queued.
    while (currentRequest == null && requests.size() > 0) {
      currentRequest = requests.remove(0);
      try {
        currentRequest.execute();
      }
      finally {
        currentRequest = null;
      }
    }
  }
  
  /** Test whether all open channels have written out their buffered output.
   * @return true when all buffers are empty
   */
  public boolean isFlushed() {
    for (PortChannel channel : channels) {
        // Null channels count as flushed.
        if (channel != null && ! channel.flushed()) {
          return false;
        }
    }
    return true;
  }
  
  /**
   * Select until all channels have flushed their output.
   * @throws IOException
   */
  public void flush() throws IOException {
    while (! isFlushed()) {
      select();
    }
  }
  
  public synchronized void disconnect(){
    // CLOSE releases accepting threads looping in connect() and waitForClose.
    state=State.CLOSE;
    if(channels!=null){
      for(int i=0; i<channels.length; i++){
        Closeables.close(channels[i]);
        channels[i]=null;
      }
    }
    // Also closes accepted channels the owning thread never adopted.
    for (IncomingChannel c = incoming.poll(); c != null; c = incoming.poll()) {
      Closeables.close(c.channel);
    }
    notifyAll();
  }
  
  /**
   * SHUTDOWN is sent only on client-side channels, retrying full buffers; selecting continues
   * until handleShutdown has reported every channel active at the start as released.
   */
  private void shutdown() throws IOException {
    if (channels != null) {
      int active = 0, clientCount = 0;
      PortChannel[] clients = new PortChannel[ports.length];
      for (int i = 0; i < channels.length; i++) {
        if (channels[i] != null) {
          active++;
          if (channels[i].client) {
            clientCount++;
            clients[i] = channels[i];
          }
        }
      }
      while (clientCount != 0) {
        for (int i = 0; i < clients.length; i++) {
          if (clients[i] != null && clients[i].put(FrameType.SHUTDOWN)) {
            clientCount--;
            clients[i] = null;
          }
        }
        active -= internalShutdown();
      }
      while (active != 0) {
        active -= internalShutdown();
      }
    }
  }  
  
  /**
   * Mirrors internalConnect: one select of up to one second, counting channels whose
   * handleShutdown returns true.
   */
  private int internalShutdown() throws IOException {
    long startTime=System.nanoTime();
    Selector currentSelector = getSelector();
    currentSelector.select(1000);
    selectTimeNanos+=System.nanoTime()-startTime;
    selectCount++;
    int released = 0;
    Set<SelectionKey> selected = getSelector().selectedKeys();
    Iterator<SelectionKey> iter = selected.iterator();
    while(iter.hasNext()) {
      SelectionKey key = iter.next();
      SelectChannel channel = (SelectChannel)key.attachment();
      if (channel.handleShutdown(this, key)) {
        released++;
      }
      iter.remove();
    }
    return released;
  }

  //////////////// CLEANUP ////////////////  

  public  void close() {
    // Shutdown failures are only logged; the selector is released and disconnect() runs in every
    // case.
    try {
      shutdown();
    }
    catch (IOException e) { 
      log.debug(e, "Failed to shutdown session gracefully: %s", LuceneUtils.getMessage(e));
    }
    finally {
      synchronized(this){
        try {
          client.release(selector);
        }
        catch(IOException e) {
          log.debug(e, "Failed to release selector: %s", LuceneUtils.getMessage(e));
        }
        finally {
          selector = null;
          disconnect();
        }
      }
    }
  }
  /**
   * Unit of work queued from an incoming request frame and executed on the owning thread by
   * handleRequests.
   */
  protected static abstract class Request {
    public abstract void execute() throws IOException;
  }
  
}
