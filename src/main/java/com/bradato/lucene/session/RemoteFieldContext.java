package com.bradato.lucene.session;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Holds the state for a request for remote fields.  Keeps a weak reference
 * cache of documents so that we don't keep overloading other nodes for the
 * same field content over and over.
 */
public final class RemoteFieldContext {
    
    // Fields
    private final Session session;
    private final FrameType request;
    private final FieldRequest[] requests;
    private final DocumentBuilder builder;
    /**
     * Built lazily on the first collect, indexed by table ID.
     */
    private RemoteFieldReceiver[] tables;
    
    // Counters.
    private long requestCount = 0L;
    private long requestTimeNanos = 0L;
    private long cacheHits = 0L;
    
    /**
     * Construct a new RemoteFieldContext with the given request frame type.
     * 
     * @param session
     * @param builder
     * @param type 
     */
    public RemoteFieldContext(final Session session, final DocumentBuilder builder, final FrameType type) {
        this.session = session;
        this.request = type;
        this.builder = builder;
        // One reusable request per channel, indexed by port, each bound to that port's field
        // writer.
        this.requests = new FieldRequest[session.channels.length];
        for (int x = 0; x < this.requests.length; x ++) {
            this.requests[x] = new FieldRequest(builder, session.fieldWriters[x]);
        }
    }

    /**
     * Record statistics of field lookups.
     * 
     * @return QueryExplain object containing statistics.
     */
    public QueryExplain explain() {
        // Returns null when no remote request was made, including when every lookup was a cache
        // hit.
        if (this.requestCount > 0L) {
            final QueryExplain explain = new QueryExplain();
            explain.addCounter("count", this.requestCount);
            explain.addTimeNanos("time", this.requestTimeNanos);
            explain.addCounter("cache-hits", this.cacheHits);
            return (explain);
        }
        return (null);
    }
    
    /**
     * Return the remote field receiver for the given table.
     */
    private RemoteFieldReceiver getFieldReceiver(final int tableId) {
        if (this.tables == null) {
            // Tables with no field receiver also stay null, and collect silently skips their docs.
            this.tables = new RemoteFieldReceiver[this.builder.getTableCount()];
            for (int x = 0; x < this.tables.length; x ++) {
                // Table 0 is skipped and stays null.
                if (x != 0) {
                    final FieldReceiver fieldReceiver = this.builder.getFieldReceiver(x);
                    if (fieldReceiver != null) {
                        this.tables[x] = new RemoteFieldReceiver(fieldReceiver);
                    }
                }
            }
        }
        // Bounds are not checked here; a table ID outside the builder's table count throws
        // ArrayIndexOutOfBoundsException.
        return (this.tables[tableId]);
    }
    
    /**
     * Fetch fields for the given doc ID and store them in the
     * field receiver.
     */
    public void collect(final int tableId, final int port, final int doc) throws IOException {
        final RemoteFieldReceiver receiver = this.getFieldReceiver(tableId);
        if (receiver != null) {
            // On a miss, read has already set up the receiver's currentDoc, so save below must
            // follow this same request.
            if (receiver.read(port, doc)) {
                // cache ok.
                ++ this.cacheHits;
                // A cache hit still yields so other session work can proceed between lookups.
                this.session.yield();
            } else {
                /*
                 * Request remote fields in a different frame.  We use the
                 * port's SessionFieldReceiver to collect the results.
                 */
                final long startTime = System.nanoTime();
                try {
                    final SessionFieldReceiver source = this.session.channels[port].fields;
                    // The port's field receiver forwards incoming field values into this receiver
                    // until reset.
                    source.connect(receiver);
                    try {
                        final ByteBuffer frame = this.session.startFrame(this.request);
                        try {
                            SessionUtils.putVInt(frame, tableId);
                            frame.putInt(doc);
                            this.session.sendFrame(port, frame);
                        } finally {
                            // The frame is cleared even when sending fails.
                            this.session.clearFrame(frame);
                        }

                        /*
                         * Now we can wait for the responses.
                         */
                        source.waitForCompletion(session);

                    } finally {
                        /*
                         * Always release our connection.
                         */
                        source.reset();
                    }

                    // Save it directly in the cache.  This should have thrown if we couldn't get it.
                    receiver.save(port, doc);
                } finally {
                    // Have to pickup some stats.
                    ++ this.requestCount;
                    // Time is recorded for failed requests as well as successful ones.
                    this.requestTimeNanos += System.nanoTime() - startTime;
                }
            }
        }
    }

    /**
     * Collect remote field requests into an object that can
     * eventually load the results.
     */
    public FieldRequest receive(final int port, final ByteBuffer buffer) {
        /*
         * Read the incoming request.
         */
        return (this.requests[port].receiveRequest(buffer));
    }

    /**
     * Fetch field values for a single doc ID requested by a remote node.
     */
    private static final class FieldRequest extends Session.Request {
        private final DocumentBuilder builder;
        private final SessionFieldWriter writer;
        private int tableId = 0;
        private int doc;
        private final DocConsumer[] tables;
        
        public FieldRequest(final DocumentBuilder builder, final SessionFieldWriter writer) {
            this.builder = builder;
            this.writer = writer;
            this.tables = builder != null ? new DocConsumer[builder.getTableCount()] : null;
        }

        /**
         * Read field request event.  We do this by simply recording the state.
         */
        public FieldRequest receiveRequest(final ByteBuffer buffer) {
            // Wire layout must match collect: a VInt table ID followed by a 4-byte doc ID.
            this.tableId = SessionUtils.getVInt(buffer);
            this.doc = buffer.getInt();
            return (this);
        }

        /**
         * Execute the remote field request.
         *
         * @throws IOException on write errors.
         */
        @Override
        public void execute() throws IOException {
            // A FieldRequest built with a null builder has a null tables array, and execute would
            // then throw NullPointerException here.
            if (this.tableId < 0 || this.tableId >= this.tables.length) {
                throw (new IOException("invalid table id: " + this.tableId));
            }
            if (this.tables[this.tableId] == null) {
                this.tables[this.tableId] = this.builder.getDocConsumer(this.tableId, this.writer);
            }
            this.tables[this.tableId].addDoc(this.doc);

            /*
             * Mark the end of the field data for this request.
             */
            this.writer.endFields();
        }
    }
}
