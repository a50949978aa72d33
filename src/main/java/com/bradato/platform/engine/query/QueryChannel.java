/*
 * Runs one query against one partition over a nonblocking engine transport registered with a
 * shared Selector, advancing a protocol state machine once per selector event. connect picks a
 * replica, trying read-only replicas before read/write ones and starting at a rotated offset, then
 * sends an HTTP dispatch line followed by the query bytes. Each receiveEvent moves the state on:
 * first the session handshake and engine metadata, then, after the caller's sendSession, the
 * search rows, dimensions and facets, and after requestDocuments the documents and the feedback
 * footer. Reads stop with BufferUnderflowException when input runs short, and progress counters
 * plus input mark/reset let the next event resume where the last one stopped. An offline or
 * unauthorized engine, or a connection timeout, moves the query to the next replica.
 */
package com.bradato.platform.engine.query;

import com.bradato.client.streaming.SearchDocumentSerializer;
import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.client.streaming.StreamedResponseClient;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.session.DocumentRequest;
import com.bradato.lucene.session.FrameType;
import com.bradato.lucene.session.SearchResponse;
import com.bradato.lucene.session.SessionEngineResponse;
import com.bradato.lucene.session.SessionFieldStatistics;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineMode;
import com.bradato.platform.engine.EngineTransport;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Holds at most one transport at a time in channel; close, release and closeChannel are the ways
 * it is given up, and each sets channel to null.
 */
class QueryChannel implements Closeable {
  private static final BradatoLogger log = BradatoLogger.getLogger(QueryChannel.class);
  /**
   * Shared deserializer for OBJECT frames; RESPONSE_DOCUMENT frames go through the per-instance
   * docSerializer instead.
   */
  private static final XMLSerializer serializer = XMLSerializer.getInstance();
  private final SearchDocumentSerializer docSerializer = new SearchDocumentSerializer();

  // Per-row fields of the search response body.
  private static final int SORT_FIELD = 0;
  /**
   * Row fields are read in index order; without collapse only SORT_FIELD (0) is read per row, with
   * collapse fields 0, 1 and 2.
   */
  private static final int COLLAPSE_KEY_FIELD = SORT_FIELD + 1;
  private static final int COLLAPSE_SORT_FIELD = COLLAPSE_KEY_FIELD + 1;

  // Per-dimension fields of the search response body.
  private static final int DIMENSION_KEY_FIELD = 0;
  /**
   * Dimension fields are read in order 0 to 4 and share currentField with the row fields;
   * DIMENSION_KEY_FIELD equals SORT_FIELD, so resetting to SORT_FIELD after an end offset starts
   * either the next dimension or the first row.
   */
  private static final int DIMENSION_SCORE_FIELD = DIMENSION_KEY_FIELD + 1;
  private static final int DIMENSION_ROWS_FIELD = DIMENSION_SCORE_FIELD + 1;
  private static final int DIMENSION_START_FIELD = DIMENSION_ROWS_FIELD + 1;
  private static final int DIMENSION_END_FIELD = DIMENSION_START_FIELD + 1;

  private QueryState state = QueryState.INIT;

  private final Selector selector;

  private EngineTransport channel = null;
  /**
   * Start of the current connection attempt, compared with the timeout in connectTimeout and reset
   * by connect and resetConnectTimeout.
   */
  private long connectStartTime; // Connection Timeout

  // Connected partition state
  private final EngineDef[] replicas;
  /**
   * Lies in [0, replicas.length), or is 0 with no replicas, and rotates which replica is tried
   * first.
   */
  private final int endpointOffset;
  private URI uri;
  /**
   * Last replica chosen by the connect loop, kept even if connecting to it failed.
   */
  private EngineDef replica = null;
  /**
   * Mode of the current pass: READONLY, then READWRITE, then null once both passes are exhausted;
   * connect does not reset it, so a later reconnect after null ends straight in OFFLINE.
   */
  private EngineMode replicaMode = EngineMode.READONLY;
  /**
   * Position within the current pass, added to endpointOffset; it is bumped past a failed,
   * offline, unauthorized or timed-out replica so the reconnect skips it.
   */
  private int connectIndex = 0;

  // Index information state
  private SessionEngineResponse engineInfo = null; // getSearcherId() + getFieldStatistics()

  /**
   * Created when the search header arrives; requestDocument and requestDocuments depend on that
   * having happened.
   */
  private DocumentRequest docRequest = null; // add()

  private SearchResponse searchResponse = null;
  private SearchDocument[] documents = null;
  private int docIter = 0;
  private FacetResponse[] facets = null;
  private int facetCount = 0;
  private int documentCount = 0;
  private long facetTime = 0;
  private boolean receivedFooter = false;
  private long resultTime = 0;
  private long highlightTime = 0;

  // Search response information
  private int rows;
  /**
   * Allocated only for unsorted responses, while sorts is allocated only for sorted ones, so each
   * row fills exactly one of them.
   */
  private float[] scores; // score(i)
  private String[][] sorts; // sort(i)

  private String[] collapseKeys; // collapseKey(i)
  private String[] collapseSorts; // collapseSort(i)
  private SearchDocs.Dimension[] dimensions; // getDimensions()
  private int dimensionCount = 0;

  // State variables used in transition.
  private QueryState protocol = QueryState.OFFLINE;

  // List information state
  protected String[] feedback = null;
  /**
   * Null until read from the footer; the null checks in handleReceiveFeedback make each array be
   * read once even when the footer spans several events.
   */
  protected String[] warnings = null;

  // Objects used in query dispatch
  private ByteBuffer queryRequest = null;

  // String conversions
  private String[] stringArrayBuffer = null;
  /**
   * Index of the next element to read; a non-null stringArrayBuffer means an array read is in
   * progress.
   */
  private int stringArrayPos = 0;
  private final StringBuilder stringBuffer = new StringBuilder();
  private int stringBufferPos = 0;
  /**
   * -1 means no string is in progress; otherwise it is the declared length of the string being
   * assembled in stringBuffer, of which stringBufferPos characters are already read.
   */
  private int stringBufferLength = -1;

  // Object conversions
  private FrameType currentFrame = FrameType.UNKNOWN;
  /**
   * Accumulates the body bytes of the current object frame until remaining reaches zero; it is
   * cleared only when a new object header is read.
   */
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  /**
   * Body bytes still owed for the current object; 0 means the next object read starts with a frame
   * header.
   */
  private int remaining = 0;
  /**
   * Index of the next field to read in the current dimension or row, kept across events so a
   * partial record resumes mid-way.
   */
  private int currentField = 0;
  /**
   * Count of fields per row, used as the modulus after the sort field: 1 when not collapsed, 3
   * when collapsed.
   */
  private int searchFields = 1;

  private final EngineClient client;

  /**
   * Construct a new Engine Channel.
   *
   * @param selector Client Selector for connecting the channel.
   * @param client Provides the channel factory.
   * @param partition Partition whose replicas this channel connects to.
   * @param offset Replica offset to start connecting at.
   */
  public QueryChannel(Selector selector, EngineClient client, QueryEndPoint partition, int offset) {
    this.selector = selector;
    this.client = client;
    this.replicas = partition.getReplicas();
    // Keeps a negative or oversized offset in range, e.g. offset -1 with 3 replicas gives 2.
    this.endpointOffset = QueryChannel.modulus(offset, this.replicas.length);
    // Set here as well so connectTimeout has a start time even before connect runs.
    this.connectStartTime = System.currentTimeMillis();
  }

  public static final int modulus(int value, int divisor) {
    if (divisor == 0) {
      // A zero divisor returns 0 instead of throwing ArithmeticException, which allows a partition
      // with no replicas.
      return 0;
    } else {
      // Java % keeps the sign of the dividend, so the divisor is added and % applied again: value
      // -7, divisor 3 gives -7 % 3 = -1, then (-1 + 3) % 3 = 2; value 7 gives (1 + 3) % 3 = 1.
      return ((value % divisor) + divisor) % divisor;
    }
  }

  /** Index has documents. */
  public boolean isValid() {
    // maxDoc is -1 before the engine metadata arrives, so an unconnected channel is not valid.
    return this.maxDoc() > 0;
  }

  /** Index Information. */
  public SessionFieldStatistics getFieldStatistics() {
    return (this.engineInfo != null) ? this.engineInfo.getFieldStatistics() : null;
  }

  /** Index size. */
  public long maxDoc() {
    // -1 means the metadata has not been received yet, including after a reconnect clears
    // engineInfo.
    return (this.engineInfo != null) ? this.engineInfo.getFieldStatistics().getMaxDoc() : -1;
  }

  /** Returns the Channel URI. */
  public URI getURI() {
    return this.uri;
  }

  /** Returns the Connected Engine Name. */
  public String getEngineName() {
    if (this.replica != null) {
      return this.replica.getQualifiedName();
    } else {
      return "";
    }
  }

  /** Remote Session ID. */
  public int getSessionId() {
    return (this.engineInfo != null) ? this.engineInfo.getSessionId() : -1;
  }

  public QueryState state() {
    return this.state;
  }

  // Search Metadata
  public SearchDocs.Dimension[] getDimensions() {
    return this.dimensions;
  }

  public FacetResponse[] facets() {
    return this.facets;
  }

  // Search Response Data
  public int rows() {
    return this.rows;
  }

  public long getHighlightTime() {
    return this.highlightTime;
  }

  public long getTotalRows() {
    // Only usable once the search header is read; searchResponse is null before that and is
    // cleared again by connect.
    return this.searchResponse.getTotalRows();
  }

  public float getMaxScore() {
    return this.searchResponse.getMaxScore();
  }

  public SearchDocument popDocument() {
    // Hands out documents in arrival order, starting over after each requestDocuments; slots not
    // yet received are null, and popping more than were requested throws
    // ArrayIndexOutOfBoundsException.
    SearchDocument doc = this.documents[this.docIter];
    this.docIter++;
    return doc;
  }

  public float score(int i) {
    // scores exists only for unsorted responses; use sort(i) when isSorted() is true.
    return this.scores[i];
  }

  public boolean isCollapsed() {
    // The collapse arrays are allocated only when the search header reports a collapsed response.
    return this.collapseKeys != null;
  }

  public boolean collapseDescending() {
    return this.searchResponse.isCollapseDescending();
  }

  public String collapseKey(int i) {
    return (this.collapseKeys != null) ? this.collapseKeys[i] : null;
  }

  public String collapseSort(int i) {
    return (this.collapseSorts != null) ? this.collapseSorts[i] : null;
  }

  public boolean isSorted() {
    return this.sorts != null;
  }

  public String[] sort(int i) {
    // Each entry is the string array read for that row by receiveStringArray.
    return this.sorts[i];
  }

  //
  // PUBLIC CONNECTION METHODS
  //
  /**
   * Wire connect for a Per-Query Channel.
   *
   * @param queryRequest Connection request.
   */
  public void connect(ByteBuffer queryRequest) {
    // The duplicate has its own position and limit over the same content, so rewinding it before
    // each replica attempt resends the full request without moving the caller's buffer.
    this.queryRequest = queryRequest.duplicate();
    this.connect();
  }

  // Local State Change
  private void setState(QueryState newState) {
    this.state = newState;
  }

  public void resetConnectTimeout(long now) {
    // Relies on the declaration order of QueryState: states up to CONNECTING are still connecting,
    // and later states keep their start time.
    if (this.state().ordinal() <= QueryState.CONNECTING.ordinal()) {
      this.connectStartTime = now;
    }
  }

  public long getConnectTimeout(long timeout, long maxTimeout) {
    if (this.replicas.length == 1) {
      // With one replica there is nothing to fall back to, so the larger limit is used, e.g. 500
      // and 2000 give 2000, while with three replicas the result is 500.
      return Math.max(timeout, maxTimeout);
    } else {
      return timeout;
    }
  }

  /**
   * Close channel if the search/index operation has exceeded the wire timeout.
   *
   * @param timeout Timeout in milliseconds.
   * @param maxTimeout Timeout in milliseconds used when there is a single replica.
   */
  public void connectTimeout(long timeout, long maxTimeout) {
    if (this.state().ordinal() <= QueryState.CONNECTING.ordinal()) {
      long engineTimeout = this.getConnectTimeout(timeout, maxTimeout);
      // Measured from the last connect or resetConnectTimeout.
      long uptime = System.currentTimeMillis() - this.connectStartTime;
      if (uptime > engineTimeout) {
        log.warn(SearchEngineError.SEARCH_TIMEOUT, "Connection Timeout: Engine state=%s: [%s] %s", this.state(), this.getURI(), this);
        // The transport is closed, the replica is skipped and connect carries on with the rest of
        // the pass, ending in OFFLINE if nothing is left.
        this.closeChannel();
        this.connectIndex++;
        this.connect();
      }
    }
  }

  // Protocol State Machine
  private boolean tryConnect(EngineMode mode) {
    // Connect to the current replica if it has the requested mode.
    if (this.replica != null && this.replica.getMode() == mode) {
      try {
        // uri is set before connecting so the failure log names the endpoint.
        this.uri = QueryChannel.getConnectAddress(this.replica);
        this.channel = this.client.connect(this.uri);
        this.channel.register(this.selector, this);
        // Rewinding makes each attempt send the query from its first byte, even if an earlier
        // attempt had already sent part of it.
        this.queryRequest.rewind();
        this.channel.sendRequest(this.uri, "QueryDispatch");
        this.channel.send(this.queryRequest);
        // HTTP waits until the dispatch line and query bytes are fully written.
        this.setState(QueryState.HTTP);
        return true;
      } catch (IOException e) {
        log.warn(SearchEngineError.ENGINE_OFFLINE, e, "Error connecting to endpoint '%s': %s", this.uri, e.getMessage());
        // The transport is closed and false is returned so the caller moves on to the next
        // replica.
        this.closeChannel();
        // Fall through
      }
    }

    // Connection attempt failed, return false.
    return false;
  }

  private void connect() {
    // Clearing these fields keeps results read from an earlier replica from mixing with those of
    // the next one.
    this.setState(QueryState.INIT);

    // Drop any state read from a previously connected replica.
    this.engineInfo = null;
    this.searchResponse = null;
    this.sorts = null;
    this.collapseKeys = null;
    this.collapseSorts = null;
    this.dimensions = null;
    this.facets = null;
    this.facetCount = 0;
    this.remaining = 0;
    this.stringBufferLength = -1;
    this.stringArrayBuffer = null;

    // Record the initial connection time.
    this.connectStartTime = System.currentTimeMillis();

    // Try read-only replicas first, then read/write replicas.
    while (this.replicaMode != null) {
      // Search through active engines, starting at the endpoint offset.
      while (this.connectIndex < this.replicas.length) {
        // Example: 3 replicas with offset 1 are tried in order 1, 2, 0.
        this.replica = this.replicas[(this.endpointOffset + this.connectIndex) % this.replicas.length];
        if (this.tryConnect(this.replicaMode)) {
          return;
        }
        // A replica without the requested mode, or one that failed to connect, is skipped.
        this.connectIndex++;
      }
      // Reset replicas if failed with read-only and try with read-write replicas.
      this.connectIndex = 0;
      // The pass order is READONLY, then READWRITE, then null, which ends the outer loop.
      this.replicaMode = (this.replicaMode == EngineMode.READONLY) ? EngineMode.READWRITE : null;
    }

    // Could not connect to any replicas, final state result is OFFLINE.
    this.setState(QueryState.OFFLINE);
  }

  /** Handle a channel event from the Engine. */
  public void receiveEvent(SelectionKey key) throws IOException {
    // Receive events from the Engine channel.
    try {
      // An EOFException after DONE is the normal end of the exchange; before DONE it is reported
      // below with the input position.
      this.channel.handleEvents();
    } catch (EOFException cause) {
      if (this.state == QueryState.DONE) {
        this.closeChannel();
        return;
      } else {
        throw new IOException("closed " + this.state + " remaining=" + this.channel.getInput().position());
      }
    }

    // Advance the protocol state machine.
    // An unauthorized or offline engine moves the query on to the next replica.
    // A ProtocolException is not recoverable.
    try {
      // Each handler consumes what input is available and returns on underflow to wait for the
      // next event; several chain directly to the next handler so data already buffered is not
      // left waiting.
      switch (this.state) {
      case HTTP:
        this.handleHttp(key);
        break;
      case CONNECTING:
        this.handleConnecting();
        break;
      case METADATA:
        this.handleMetadata();
        break;
      case SESSION:
        this.handleSession(key);
        break;
      case SEARCH:
        this.handleSearch();
        break;
      case FACET:
        this.handleFacet();
        break;
      case REQUEST_DOCS:
        this.handleRequestDocuments(key);
        break;
      case RECEIVE_DOCS:
        this.handleReceiveDocuments();
        break;
      case FEEDBACK:
        this.handleReceiveFeedback();
        break;
      case DONE:
        // DONE has nothing left to read, and states not listed wait for a call from the owner,
        // such as sendSession or requestDocuments.
        break;
      default:
        break;
      }
    } catch (EngineUnauthorizedException cause) {
      log.warn(SearchEngineError.ENGINE_OFFLINE, cause.getCause(), "Endpoint '%s' unauthorized", this.uri);
      // An unauthorized transport goes through release, which may return it to the pool instead of
      // closing it, before the next replica is tried.
      this.release();
      this.connectIndex++;
      this.connect();
    } catch (EngineOfflineException cause) {
      log.warn(SearchEngineError.ENGINE_OFFLINE, cause.getCause(), "Endpoint '%s' offline", this.uri);
      this.closeChannel();
      this.connectIndex++;
      this.connect();
    }
  }

  public StreamedResponseClient getStream(StreamRequestInfo info) throws IOException {
    // Detaches the transport from selector-driven reading and switches it to blocking mode so the
    // returned stream can read synchronously.
    this.channel.cancelKey();
    this.channel.configureBlocking(true);
    return new StreamedResponseClient(info, new ChannelInputStream(this.channel));
  }

  // Engine Communication
  /** Add a document to the search request. */
  public void requestDocument(int doc) {
    // docRequest is only created once the search header has arrived.
    this.docRequest.add(doc);
  }

  /** Issue the document request. */
  public void requestDocuments() throws IOException {
    this.documentCount = 0;
    // The documents array is sized to the number of requested docs, and documentCount and docIter
    // restart so receiving and popping both begin at slot 0.
    this.documents = new SearchDocument[this.docRequest.size()];
    this.docIter = 0;
    // The state is set before sending so handleRequestDocuments waits for the flush.
    this.setState(QueryState.REQUEST_DOCS);
    this.channel.send(this.docRequest.toBytes());
  }

  /** Send a new session request to this engine. */
  public void sendSession(QueryState upgrade, ByteBuffer session) throws IOException {
    // protocol is the state entered once the session bytes are flushed, e.g. SEARCH.
    this.protocol = upgrade;
    this.setState(QueryState.SESSION);
    this.channel.send(session);
  }

  // State Machine
  private void handleHttp(SelectionKey key) {
    // Waits until the HTTP request and query are fully written before expecting a reply.
    if (this.channel.flushed()) {
      this.setState(QueryState.CONNECTING);
    }
  }

  private void handleConnecting() throws IOException {
    // Marking first lets a partly arrived frame header be read again from the start on the next
    // event.
    this.channel.markInput();
    try {
      this.receiveFrameId(FrameType.SESSION_OK);
    } catch (BufferUnderflowException e) {
      this.channel.resetInput();
      return;
    }
    this.setState(QueryState.METADATA);
    // Fall through to metadata.
    this.handleMetadata();
  }

  private void handleMetadata() throws IOException {
    // A null engineInfo means the header is still pending; once it is set, later events only read
    // continuation data.
    if (this.engineInfo == null) {
      this.channel.markInput();
      try {
        this.receiveFrameId(FrameType.SESSION_ENGINE_RESPONSE);

        SessionEngineResponse message = new SessionEngineResponse();
        message.readExternalHeader(this.channel);
        this.engineInfo = message;
      } catch (BufferUnderflowException e) {
        this.channel.resetInput();
        return;
      }
    }

    // Read the rest of the engine info until it is complete.
    while (true) {
      this.channel.markInput();
      try {
        // readExternalContinue returns true when the metadata is complete; each chunk is marked so
        // a partial chunk can be re-read.
        if (this.engineInfo.readExternalContinue(this.channel)) {
          break;
        }
      } catch (BufferUnderflowException e) {
        this.channel.resetInput();
        return;
      }
    }
    // ESTABLISHED waits for the caller's sendSession.
    this.setState(QueryState.ESTABLISHED);
  }

  private void handleSession(SelectionKey key) throws IOException {
    if (this.channel.flushed()) {
      this.setState(this.protocol);
    }
  }

  private void handleSearch() throws IOException {
    // A null searchResponse means the header is still pending; once it is set, later events go
    // straight to the body.
    if (this.searchResponse == null) {
      this.channel.markInput();
      try {
        // Receive Header.
        this.receiveFrameId(FrameType.SEARCH_RESPONSE);
        this.searchResponse = new SearchResponse(this.channel.getInput());
      } catch (BufferUnderflowException e) {
        this.channel.resetInput();
        return;
      }

      // Prepare for Receiving Body
      int depth = this.searchResponse.size();
      // Progress counters restart so the body read begins at the first dimension field.
      this.rows = 0;
      this.dimensionCount = 0;
      this.currentField = 0;
      this.docRequest = new DocumentRequest(depth);

      if (this.searchResponse.isSorted()) {
        this.sorts = new String[depth][];
      } else {
        this.scores = new float[depth];
      }

      // Set approach for receiving collapse fields.
      if (this.searchResponse.isCollapsed()) {
        // A collapsed response has three fields per row: sort or score, collapse key and collapse
        // sort.
        this.searchFields = QueryChannel.COLLAPSE_SORT_FIELD + 1;
        this.collapseKeys = new String[depth];
        this.collapseSorts = new String[depth];
      } else {
        this.searchFields = QueryChannel.SORT_FIELD + 1;
      }

      // Set approach for receiving dimensions.
      if (this.searchResponse.isDimensional()) {
        this.dimensions = new SearchDocs.Dimension[this.searchResponse.getDimensions()];
      }
    }

    try {
      // Receive Body. May arrive over several events.
      // Receive Dimensions
      while (this.dimensionCount < this.searchResponse.getDimensions()) {
        // Each field is guarded by currentField, so after an underflow mid-dimension the fields
        // already read are not read again.
        if (this.currentField == QueryChannel.DIMENSION_KEY_FIELD) {
          this.dimensions[this.dimensionCount] = new SearchDocs.Dimension(this.receiveString());
          this.currentField++;
        }

        if (this.currentField == QueryChannel.DIMENSION_SCORE_FIELD) {
          this.dimensions[this.dimensionCount].setMaxScore(this.channel.readFloat());
          this.currentField++;
        }

        if (this.currentField == QueryChannel.DIMENSION_ROWS_FIELD) {
          this.dimensions[this.dimensionCount].setTotalRows(this.channel.readLong());
          this.currentField++;
        }

        if (this.currentField == QueryChannel.DIMENSION_START_FIELD) {
          this.dimensions[this.dimensionCount].setStartOffset(this.channel.readInt());
          this.currentField++;
        }

        if (this.currentField == QueryChannel.DIMENSION_END_FIELD) {
          this.dimensions[this.dimensionCount].setEndOffset(this.channel.readInt());
          this.currentField = QueryChannel.SORT_FIELD;
          this.dimensionCount++;
        }
      }

      // Receive Sort/Score
      while (this.rows < this.searchResponse.size()) {
        if (this.currentField == QueryChannel.SORT_FIELD) {
          if (this.sorts != null) {
            this.sorts[this.rows] = this.receiveStringArray();
          } else {
            this.scores[this.rows] = this.channel.readFloat();
          }
          // Example: uncollapsed, (0 + 1) % 1 = 0, so both collapse blocks are skipped; collapsed,
          // (0 + 1) % 3 = 1, so the key and sort follow and the index returns to 0.
          this.currentField = (this.currentField + 1) % this.searchFields;
        }

        // Receive Collapse
        if (this.currentField == QueryChannel.COLLAPSE_KEY_FIELD) {
          this.collapseKeys[this.rows] = this.receiveString();
          this.currentField++;
        }

        if (this.currentField == QueryChannel.COLLAPSE_SORT_FIELD) {
          this.collapseSorts[this.rows] = this.receiveString();
          this.currentField = QueryChannel.SORT_FIELD;
        }

        // rows counts only fully read rows, because an underflow above leaves it unchanged.
        this.rows++;
      }
    } catch (BufferUnderflowException e) {
      // No resetInput here: currentField, the counters and the string readers' state keep the
      // progress.
      return;
    }

    // Following search response is the facet response.
    this.setState(QueryState.FACET);
    // The facet frame may already be in the buffer, so it is read at once.
    this.handleFacet();
  }

  private void handleFacet() throws IOException {
    if (this.facets == null) {
      this.channel.markInput();
      try {
        // Receive Header.
        this.receiveFrameId(FrameType.FACET_RESPONSE);
        this.facetTime = this.channel.readLong();
        // The facet header holds the facet time and then the number of facet objects.
        this.facets = new FacetResponse[this.channel.readInt()]; // setup space for facets.
      } catch (BufferUnderflowException e) {
        this.channel.resetInput();
        return;
      }
    }

    try {
      while (this.facetCount < this.facets.length) {
        Object facet = this.receiveObject();
        if (facet instanceof FacetResponse) {
          this.facets[this.facetCount] = (FacetResponse) facet;
          this.facetCount++;
        } else {
          // Any object other than a FacetResponse ends the exchange with a ProtocolException.
          throw new ProtocolException("Expected FacetResponse, received %s", facet.getClass());
        }
      }
    } catch (BufferUnderflowException e) {
      return;
    }

    // FACETS_DONE waits for the caller's document requests.
    this.setState(QueryState.FACETS_DONE);
  }

  private void handleReceiveFeedback() throws IOException {
    try {
      // Footer: handles setting the result time.
      if (!this.receivedFooter) {
        this.channel.markInput();
        try {
          this.receiveFrameId(FrameType.SESSION_FOOTER);
          // The footer holds the result time followed by the highlight time.
          this.resultTime = this.channel.readLong();
          this.highlightTime = this.channel.readLong();
          this.receivedFooter = true;
        } catch (BufferUnderflowException e) {
          this.channel.resetInput();
          return;
        }
      }
      if (this.feedback == null) {
        // Feedback is read before warnings, and a partial array resumes through
        // receiveStringArray's own state.
        this.feedback = this.receiveStringArray();
      }
      if (this.warnings == null) {
        this.warnings = this.receiveStringArray();
      }
    } catch (BufferUnderflowException e) {
      return;
    }
    this.setState(QueryState.DONE);
  }

  private void handleRequestDocuments(SelectionKey key) throws IOException {
    if (this.channel.flushed()) {
      // With no documents requested, RECEIVE_DOCS is skipped and the footer is read next.
      if (this.documents.length == 0) {
        this.setState(QueryState.FEEDBACK);
      } else {
        this.setState(QueryState.RECEIVE_DOCS);
      }
    }
  }

  private void handleReceiveDocuments() throws IOException {
    try {
      while (this.documentCount < this.documents.length) {
        Object obj = this.receiveObject();
        if (obj instanceof SearchDocument) {
          this.documents[this.documentCount] = (SearchDocument) obj;
          this.documentCount++;
        } else {
          throw new ProtocolException("Expected SearchDocument, received %s", obj.getClass());
        }
      }
    } catch (BufferUnderflowException e) {
      // Wait for more input.
      return;
    }
    // Receive the Feedback advances the state automatically.
    this.setState(QueryState.FEEDBACK);
    // The footer may already be buffered behind the last document.
    this.handleReceiveFeedback();
  }

  //
  // READ PRIMITIVES
  //
  private void receiveFrameId(FrameType expected) throws IOException {
    // A positive remaining means an object body from an earlier call is still incomplete and is
    // finished before any frame id is read.
    if (this.remaining > 0) {
      try {
        Object obj = this.receiveObjectBody();
        throw new ProtocolException("Received unexpected object: %s", obj.getClass());
      } catch (BufferUnderflowException e) {
        // Marking again after the body bytes have been copied into buffer stops the caller's
        // resetInput from rewinding them, which keeps remaining and the input position consistent.
        this.channel.markInput();
        throw e;
      }
    }

    this.currentFrame = FrameType.decode(this.channel.readByte());
    switch (this.currentFrame) {
    case OBJECT:
    case RESPONSE_DOCUMENT:
      // An object where a specific frame is expected is read in full; a deserialized engine
      // exception is thrown by receiveObjectBody, and anything else is a ProtocolException.
      this.remaining = this.channel.readInt();
      this.buffer.reset();
      try {
        Object obj = this.receiveObjectBody();
        throw new ProtocolException("Received unexpected object: %s", obj.getClass());
      } catch (BufferUnderflowException e) {
        this.channel.markInput();
        throw e;
      }
    case ENGINE_OFFLINE:
      // The offline and unauthorized frames turn into exceptions that receiveEvent handles by
      // moving to the next replica.
      throw new EngineOfflineException();
    case SESSION_UNAUTHORIZED:
      throw new EngineUnauthorizedException();
    default:
      // Any other frame type must match the expected one exactly.
      if (this.currentFrame != expected) {
        throw new ProtocolException("Expected %s frame, received %s", expected, this.currentFrame);
      }
    }
  }

  private String receiveString() throws IOException {
    if (this.stringBufferLength == -1) {
      // A negative length signals a null string and leaves no string in progress.
      this.stringBufferLength = this.channel.readZInt();
      this.stringBuffer.setLength(0);
      this.stringBufferPos = 0;
      if (this.stringBufferLength < 0) {
        this.stringBufferLength = -1;
        return null;
      }
    }
    while (this.stringBufferPos < this.stringBufferLength) {
      // One character is read per step and stringBufferPos is advanced, so an underflow resumes at
      // the next character.
      this.stringBuffer.append(this.channel.readCharUTF());
      this.stringBufferPos++;
    }
    // Back to -1 so the next call reads a new length.
    this.stringBufferLength = -1;
    return this.stringBuffer.toString();
  }

  private String[] receiveStringArray() throws IOException {
    if (this.stringArrayBuffer == null) {
      // The element count comes first, followed by each element as a length-prefixed string, which
      // may be null.
      int size = this.channel.readInt();
      this.stringArrayBuffer = new String[size];
      this.stringArrayPos = 0;
    }
    while (this.stringArrayPos < this.stringArrayBuffer.length) {
      this.stringArrayBuffer[this.stringArrayPos] = this.receiveString();
      this.stringArrayPos++;
    }
    String[] result = this.stringArrayBuffer;
    // Cleared so the next call starts a new array.
    this.stringArrayBuffer = null;
    return result;
  }

  private Object receiveObject() throws IOException {
    // Receive the frame header when starting a new object.
    if (this.remaining == 0) {
      // The mark lets a partly arrived header be re-read whole.
      this.channel.markInput();
      try {
        this.currentFrame = FrameType.decode(this.channel.readByte());
        switch (this.currentFrame) {
        case OBJECT:
        case RESPONSE_DOCUMENT:
          // Receive object header: Save object length and reset buffer
          this.remaining = this.channel.readInt();
          // buffer is cleared only when a new header is read, so the bytes of an unfinished body
          // survive between events.
          this.buffer.reset();
          break;
        default:
          throw new ProtocolException("Expected object, received %s frame", this.currentFrame);
        }
      } catch (BufferUnderflowException e) {
        this.channel.resetInput();
        throw e;
      }
    }
    return this.receiveObjectBody();
  }

  private Object receiveObjectBody() throws IOException {
    // Copies only the bytes already available; the remainder is picked up on a later event.
    while ((this.remaining > 0) && this.channel.hasRemaining()) {
      this.buffer.write(this.channel.readUnsignedByte());
      this.remaining--;
    }

    if (this.remaining == 0) {
      try {
        Object result = this.deserialize();
        // Exceptions serialized as objects are rethrown here instead of being returned.
        if (result instanceof BradatoIOException) {
          throw (BradatoIOException) result;
        } else if (result instanceof BradatoRuntimeException) {
          throw (BradatoRuntimeException) result;
        } else if (result != null) {
          return result;
        } else {
          throw new ProtocolException("Received null object");
        }
      } catch (ClassNotFoundException e) {
        throw new ProtocolException("Class not found: %s", e.getMessage());
      }
    } else {
      // The body is incomplete; remaining and buffer keep the progress for the next call.
      throw new BufferUnderflowException();
    }
  }

  private Object deserialize() throws IOException, ClassNotFoundException {
    switch (this.currentFrame) {
    case OBJECT:
      // OBJECT frames hold XML-serialized objects, while RESPONSE_DOCUMENT frames go through the
      // document serializer.
      return serializer.deserialize(new ByteArrayInputStream(this.buffer.toByteArray()));
    case RESPONSE_DOCUMENT:
      return this.docSerializer.read(new ByteArrayInputStream(this.buffer.toByteArray()));
    default:
      throw new ProtocolException("Expected object, received %s frame", this.currentFrame);
    }
  }

  /** Release the channel to the connection pool, or close it. */
  public void release() {
    if (this.channel != null) {
      // A true result means the transport went back to the pool, so the reference is dropped
      // without closing it.
      if (this.channel.release()) {
        log.debug("Released channel to connection pool");
        this.channel = null;
      } else {
        this.closeChannel();
      }
    }
  }

  /** Shut down the Index connection of any state. */
  @Override
  public void close() {
    this.closeChannel();
  }

  private void closeChannel() {
    if (this.channel != null) {
      try {
        this.channel.close();
      } finally {
        // The finally block sets channel to null even if close throws, so later calls do nothing.
        this.channel = null;
      }
    }
  }

  //
  // UTILITY METHODS
  //
  public QueryExplain explain() {
    // Base metrics
    QueryExplain explain = new QueryExplain();
    explain.add("engine-id", this.replica.getName());
    // Engine counters are added only once metadata has arrived, and the search metrics only once a
    // search header has.
    if (this.engineInfo != null) {
      explain.add("searcher-id", this.engineInfo.getSearcherId());
      explain.addCounter("max-doc", this.engineInfo.getFieldStatistics().getMaxDoc());
    }
    if (this.channel != null) {
      explain.addMemoryUsage("bytes-in", this.channel.getBytesIn());
      explain.addMemoryUsage("bytes-out", this.channel.getBytesOut());
    }
    // Search metrics
    if (this.searchResponse != null) {
      explain.addCounter("total-rows", this.searchResponse.getTotalRows());
      explain.addTimeMillis("search-time", this.searchResponse.getSearchTime());
      // The facet, result and highlight times stay 0 until the facet header or footer has been
      // read.
      explain.addTimeMillis("facet-time", this.facetTime);
      explain.addTimeMillis("result-time", this.resultTime);
      explain.addTimeMillis("highlight-time", this.highlightTime);
    }
    return explain;
  }

  @Override
  public String toString() {
    return this.explain().toString();
  }

  public String debugString() {
    StringBuilder buffer = new StringBuilder();
    // Reports only the state and the transport, unlike toString, which builds the full explain.
    buffer.append(this.state);
    if (this.channel != null) {
      buffer.append(", ").append(this.channel);
    }
    return buffer.toString();
  }

  private static URI getConnectAddress(EngineDef replica) throws EngineOfflineException {
    try {
      // A runtime failure while resolving the engine URI is rethrown as EngineOfflineException
      // with the cause attached.
      return replica.getEngineUri();
    } catch (RuntimeException e) {
      throw new EngineOfflineException(e);
    }
  }

  /**
   * Thrown when a SESSION_UNAUTHORIZED frame arrives; receiveEvent catches it, releases the
   * transport and tries the next replica.
   */
  public static final class EngineUnauthorizedException extends IOException {
    public EngineUnauthorizedException() {
    }
  }
}
