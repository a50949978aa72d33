/*
 * Handles child-document requests over a session in both directions. As requester, getDocuments
 * sends a request frame and waits until finish clears the collector, while receiveDocument and
 * receiveBatch unpack incoming documents into that collector. As responder, receiveRequest records
 * the target receiver and root doc. Then execute lets the receiver feed documents back through
 * addDoc, which buffers them, sends them as single or delta-encoded batch frames and ends with an
 * END_CHILD_DOCUMENTS frame. Each document travels as one long, with the doc above portShift bits
 * and the port below them.
 */
package com.bradato.lucene.session;

import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.RemoteDocConsumer;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class ChildDocReader extends Session.Request implements RemoteDocConsumer {

	private static final BradatoLogger log = BradatoLogger.getLogger(ChildDocReader.class);
    
    private final Session session;
	private final int port;
	private ChannelReceiver receiver = null;
	private boolean facet = false;
	private int doc;
	private int count = 0;
	private RemoteDocConsumer collector = null;
	
    private long requestCount = 0l;
    private long requestTime = 0l;
    private int remoteDocsReceived = 0;
    
	/**
	 * Serves both as the outgoing buffer and as the decode area for incoming batches; a batch may
	 * hold at most these 255 slots.
	 */
	private final long[] remoteDocs = new long[255];
	private int remoteDocCount = 0;
    private final int portShift;
    private final int portMask;
	
	public ChildDocReader(final Session session, final int port) {
	    this.session = session; 
        this.port = port;
        portShift = session.portShift();
        // Low-bit mask for the port: portShift 8 gives 255, so doc 10 on port 3 packs to 2563.
        portMask = (1 << portShift) - 1;
	}

	public QueryExplain explain() {
	    // Returns null when no request was made, so an idle reader adds nothing to the
	    // explanation.
	    if (requestCount > 0) {
	        final QueryExplain explain = new QueryExplain();
	        explain.addCounter("docs", remoteDocsReceived);
	        explain.addCounter("requests", requestCount);
	        explain.addTimeNanos("time", requestTime); 
	        return explain;
	    }
	    return null;
	}
	
    public int getDocuments (final int dport, int remoteReceiver, final int rootDoc, boolean facet, final RemoteDocConsumer collector) throws IOException {
        // Only one request may be outstanding, because incoming documents go to the single
        // collector field.
        if (this.collector == null) {
            final long startTime = System.nanoTime();
            try {
                this.count = 0;
                this.collector = collector;
                try {
                    
                    ByteBuffer frame = session.startFrame(facet 
                            ? FrameType.FACET_DOCUMENT_REQUEST 
                            : FrameType.CHILD_DOCUMENT_REQUEST);
                    try {
                        SessionUtils.putVInt(frame, remoteReceiver);
                        frame.putInt(rootDoc);
                        session.sendFrame(dport, frame);
                    } finally {
                        session.clearFrame(frame);
                    }
                    
                    // Blocks on the session until finish clears the collector; the finally blocks
                    // clear it and record the request count and elapsed time even when sending or
                    // waiting throws.
                    while (this.collector != null) {
                        session.waitFor(dport);
                    }
                    return count;
                    
                } finally {
                    this.collector = null;
                }
            } finally {
                requestCount++;
                requestTime += System.nanoTime() - startTime;
            }
        } else {
            throw new IllegalStateException("Cannot read child documents while previous request has not finished");
        }
    }

	public ChildDocReader receiveRequest (final ByteBuffer frame, final boolean facet) {
		receiver = session.receivers[SessionUtils.getVInt(frame)];
		this.facet = facet;
		doc = frame.getInt();
		return this;
	}
	
	public void receiveDocument (final ByteBuffer frame) throws IOException {
		final long remoteDoc = SessionUtils.getVLong(frame);
		// Unpacks the long: the low portShift bits are the port and the remaining bits are the
		// doc.
		collector.addDoc((int) (remoteDoc & portMask), (int) (remoteDoc>>portShift));
		count++;
        remoteDocsReceived++;
	}
	
	public void receiveBatch (final ByteBuffer frame) throws IOException {
		final int batchSize = SessionUtils.getVInt(frame);
		// The count comes off the wire, so sizes beyond the array are rejected before any slot is
		// written.
		if (batchSize < 0 || batchSize > remoteDocs.length) {
			throw new ChannelException("Invalid child document batch size: " + batchSize);
		}
		remoteDocs[0] = SessionUtils.getVLong(frame);
		for (int i=1; i<batchSize; i++) {
			// Prefix sums undo the sender's delta encoding: received 5, 4, 11 restore 5, 9, 20.
			remoteDocs[i] = remoteDocs[i-1]+SessionUtils.getVLong(frame);
		}
		for (int i=0; i<batchSize; i++) {
			collector.addDoc((int) (remoteDocs[i] & portMask), (int) (remoteDocs[i]>>portShift));
			count++;
            remoteDocsReceived++;
		}
	}
	
	public void finish() {
		collector = null;
	}
	
	@Override
	public void execute() throws IOException {
		receiver.getChildDocs(this, doc, facet);
		
		// Guarantee all docs are flushed before we close the stream.
		flushBatch();
			
		// Signal that all documents have been returned.
		session.send(port, FrameType.END_CHILD_DOCUMENTS);
		session.yield();
	}

	@Override
	public void addDoc (final int remotePort, final int remoteDoc) throws IOException {
		// A full buffer is sent before the new document is added, so a batch never exceeds
		// remoteDocs.length entries.
		if (remoteDocCount == remoteDocs.length) {
			flushBatch();
		}
		// The port must fit in portShift bits, or it would spill into the doc part of the packed
		// value.
		remoteDocs[remoteDocCount] = ((long)remoteDoc)<<portShift | remotePort;
		remoteDocCount++;
	}

	private void flushBatch() throws IOException {
        // A lone document goes in a plain CHILD_DOCUMENT frame with no count.
        if (remoteDocCount == 1) {
            final ByteBuffer frame = session.startFrame(FrameType.CHILD_DOCUMENT);
			try {
                SessionUtils.putVLong(frame, remoteDocs[0]);
				session.sendFrame(port, frame);
			} finally {
				session.clearFrame(frame);
			}
        }
		else if (remoteDocCount > 0) {
			// Sorting makes every gap non-negative, so each one can be written as a VLong delta.
			Arrays.sort(remoteDocs, 0, remoteDocCount);
			
			final ByteBuffer frame = session.startFrame(FrameType.CHILD_DOCUMENT_BATCH );
			try {
				SessionUtils.putVInt(frame, remoteDocCount);
                SessionUtils.putVLong(frame, remoteDocs[0]);
				for (int i=1; i<remoteDocCount; i++) {
                    SessionUtils.putVLong(frame, remoteDocs[i]-remoteDocs[i-1]);
				}
				session.sendFrame(port, frame);
			} finally {
				session.clearFrame(frame);
			}
		}
		// Resets even when nothing was buffered, so a repeated flush sends nothing.
		remoteDocCount = 0;
	}

}
