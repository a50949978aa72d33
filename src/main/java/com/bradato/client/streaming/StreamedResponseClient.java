package com.bradato.client.streaming;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.client.streaming.StreamingFacetResponse;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads a streamed query response, as an engine or a node writes it (see
 * <code>HttpQueryResponseStream</code>): a sequence of frames, each a frame id byte optionally
 * followed by one serialized object. The documents come first, between a start and an end frame,
 * then each facet followed by its buckets, then the query response. Keep-alive pings may come
 * anywhere; they are passed to the {@link PingHandler}. An exception frame ends the stream with
 * that exception.
 *
 * <p>Use: {@link #initStream()} opens the document part, {@link #getDocuments()} reads it; a
 * second {@link #initStream()} skips what is left of it; then {@link #getFacets()} and
 * {@link #getQueryResponse()}.</p>
 */
public class StreamedResponseClient {

    /** Frame ids of the streaming protocol. */
    public static final int FRAME_ITEM = 1;
    /**
     * These ids are the bytes on the stream and have to match the writer's; a reader seeing any
     * other id fails.
     */
    public static final int FRAME_START_DOCUMENTS = 2;
    public static final int FRAME_START_FACET = 3;
    public static final int FRAME_QUERY_RESPONSE = 4;
    public static final int FRAME_EXCEPTION = 5;
    public static final int FRAME_PING = 6;
    public static final int FRAME_END_DOCUMENTS = 7;

    /** Told of each keep-alive ping read from the stream. */
    public interface PingHandler {
        void handlePing() throws IOException;
    }

    /**
     * NEW before the first initStream, DOCUMENTS while the document part may be read, FACETS once
     * it has been passed.
     */
    private enum State { NEW, DOCUMENTS, FACETS }

    private final StreamRequestInfo info;
    private final InputStream in;
    private final StreamingObjectSerializer serializer = ObjectOutputSerializer.getInstance();

    private PingHandler pingHandler = null;
    private State state = State.NEW;
    private boolean documentsOpen = false;
    /** A frame id read ahead and not yet handled, or -1. */
    private int pending = -1;
    /**
     * Kept so that a later getQueryResponse returns it without reading the stream again.
     */
    private QueryResponse response = null;

    public StreamedResponseClient(StreamRequestInfo info, InputStream in) {
        this.info = info;
        this.in = in;
    }

    public void setPingHandler(PingHandler handler) {
        this.pingHandler = handler;
    }

    /**
     * Moves to the next part of the stream: the first call opens the documents, the second skips
     * the documents not read, so the facets come next. An exception carried by the stream is
     * thrown as {@link BradatoRuntimeException}.
     */
    public void initStream() throws IOException {
        if (state == State.NEW) {
            state = State.DOCUMENTS;
            // Without documents no start frame is expected, so nothing is read and documentsOpen
            // stays false.
            if (info.isStreamDocuments() || info.isStreamDocumentIds()) {
                int frame;
                try {
                    // nextFrame may throw BradatoException, which this signature does not allow,
                    // hence the unchecked wrapper.
                    frame = nextFrame();
                } catch (BradatoException e) {
                    throw new BradatoRuntimeException(e);
                }
                if (frame == FRAME_START_DOCUMENTS) {
                    documentsOpen = true;
                } else {
                    // Not a document start: the frame is put back for the facet or response
                    // reader.
                    pending = frame;
                }
            }
        } else if (state == State.DOCUMENTS) {
            // Reached only on the second call; later calls change nothing.
            skipDocuments();
            state = State.FACETS;
        }
    }

    /**
     * @return the documents of the stream, read as they are iterated; document ids come as
     *         documents holding only their id. Reading errors are thrown as
     *         {@link BradatoRuntimeException}.
     */
    public Iterable<SearchDocument> getDocuments() {
        return new Iterable<SearchDocument>() {
            @Override
            public Iterator<SearchDocument> iterator() {
                return new FrameIterator<SearchDocument>() {
                    @Override
                    protected SearchDocument fetch() throws IOException, BradatoException {
                        Object o = nextDocument();
                        // null marks the end of the document part, which also ends the iteration.
                        if (o == null) {
                            return null;
                        }
                        // An id stream carries plain objects; each becomes a document holding only
                        // its string form as id.
                        return o instanceof SearchDocument ? (SearchDocument) o : new SearchDocument(o.toString());
                    }
                };
            }
        };
    }

    /**
     * @return the facets of the stream, each with its buckets, read as they are iterated
     */
    public Iterable<StreamingFacetResponse> getFacets() {
        return new Iterable<StreamingFacetResponse>() {
            @Override
            public Iterator<StreamingFacetResponse> iterator() {
                return new FrameIterator<StreamingFacetResponse>() {
                    @Override
                    protected StreamingFacetResponse fetch() throws IOException, BradatoException {
                        // Lets the facets be read without a second initStream; documents not read
                        // are dropped first.
                        skipDocuments();
                        state = State.FACETS;
                        // buckets of the previous facet that were not read
                        while (readItem() != null) {
                            // skipped
                        }
                        // After the buckets left over the next frame either starts a facet or, put
                        // back, ends the facets for getQueryResponse.
                        int frame = nextFrame();
                        if (frame != FRAME_START_FACET) {
                            pending = frame;
                            return null;
                        }
                        // The object after a facet start frame has to be a FacetResponse; any
                        // other class throws ClassCastException.
                        FacetResponse facet = (FacetResponse) readObject();
                        // Buckets are read lazily from the same stream, so they must be consumed
                        // before the next facet is fetched, or the loop above drops them.
                        return new StreamingFacetResponse(facet, new FrameIterator<FacetBucket>() {
                            @Override
                            protected FacetBucket fetch() throws IOException, BradatoException {
                                // readItem puts back the frame that ends the buckets, leaving it
                                // for the next facet fetch.
                                return (FacetBucket) readItem();
                            }
                        });
                    }
                };
            }
        };
    }

    /**
     * Reads what is left of the stream up to the query response.
     *
     * @throws BradatoException if the stream carries an exception
     * @throws IOException if the stream ends before the response
     */
    public QueryResponse getQueryResponse() throws BradatoException, IOException {
        if (response != null) {
            return response;
        }
        // Drains what was not read: documents first, then facet and bucket objects, which are read
        // and dropped.
        skipDocuments();
        state = State.FACETS;
        while (true) {
            int frame = nextFrame();
            switch (frame) {
                case FRAME_QUERY_RESPONSE:
                    response = (QueryResponse) readObject();
                    return response;
                case FRAME_ITEM:
                case FRAME_START_FACET:
                    // These frames carry an object, which has to be read before the next frame id
                    // can be.
                    readObject();
                    break;
                case FRAME_START_DOCUMENTS:
                // These carry no object, so only the id is consumed.
                case FRAME_END_DOCUMENTS:
                    break;
                default:
                    // Pings and exceptions never get here; nextFrame handles them.
                    throw new IOException("Unexpected frame " + frame + " in streamed response");
            }
        }
    }

    /** Reads the documents left in the document part, if it is open. */
    private void skipDocuments() throws IOException {
        if (state == State.DOCUMENTS) {
            try {
                while (nextDocument() != null) {
                    // skipped
                }
            } catch (BradatoException e) {
                throw new BradatoRuntimeException(e);
            }
        }
    }

    /** @return the next document (or id) of the document part, null at its end */
    private Object nextDocument() throws IOException, BradatoException {
        // Closed or never opened: no frame is read, so calls after the end of the part just return
        // null.
        if (!documentsOpen) {
            return null;
        }
        int frame = nextFrame();
        if (frame == FRAME_ITEM) {
            return readObject();
        }
        documentsOpen = false;
        // Any frame other than the end marker belongs to the next part and is put back.
        if (frame != FRAME_END_DOCUMENTS) {
            pending = frame;
        }
        return null;
    }

    /** @return the next item frame's object, null (the frame kept) at any other frame */
    private Object readItem() throws IOException, BradatoException {
        int frame = nextFrame();
        if (frame == FRAME_ITEM) {
            return readObject();
        }
        // The frame ending the items is put back, so the caller's next nextFrame sees it.
        pending = frame;
        return null;
    }

    /**
     * @return the next frame id, pings handled and exceptions thrown
     */
    private int nextFrame() throws IOException, BradatoException {
        while (true) {
            int frame;
            // A put-back frame is used before the stream is read again, and only once.
            if (pending >= 0) {
                frame = pending;
                pending = -1;
            } else {
                // read gives a byte 0 to 255, or -1 at the end of the stream.
                frame = in.read();
            }
            if (frame < 0) {
                // The end of the stream is always an error here, since a complete stream ends with
                // the query response frame.
                throw new EOFException("Streamed response ended unexpectedly");
            }
            if (frame == FRAME_PING) {
                if (pingHandler != null) {
                    // Pings are consumed even with no handler, so no caller ever sees FRAME_PING.
                    pingHandler.handlePing();
                }
                continue;
            }
            if (frame == FRAME_EXCEPTION) {
                // An exception frame carries the serialized exception after its id.
                Object ex = readObject();
                if (ex instanceof BradatoException) {
                    throw (BradatoException) ex;
                }
                // Any other object is wrapped; one that is not a Throwable gives no cause, only
                // its text in the message.
                throw new BradatoException(KernelError.UNHANDLED_EXCEPTION, ex instanceof Throwable ? (Throwable) ex : null,
                        "Streamed response failed: %s", ex);
            }
            return frame;
        }
    }

    /**
     * Reads the object of the current frame, so it is called only after an id that carries one.
     */
    private Object readObject() throws IOException {
        return serializer.deserialize(in);
    }

    /** Iterates over objects read from the stream until {@link #fetch()} gives null. */
    private abstract static class FrameIterator<T> implements Iterator<T> {
        private T next = null;
        private boolean done = false;

        protected abstract T fetch() throws IOException, BradatoException;

        @Override
        public boolean hasNext() {
            // fetch is called at most once per element and never again once it has returned null.
            if (next == null && !done) {
                try {
                    next = fetch();
                } catch (BradatoException e) {
                    throw new BradatoRuntimeException(e);
                } catch (IOException e) {
                    // Iterator methods can not throw checked exceptions, so read errors surface
                    // unchecked.
                    throw new BradatoRuntimeException(KernelError.NETWORK_ERROR, e, "Failed to read streamed response: %s", e.getMessage());
                }
                // A null from fetch ends the iteration, so these iterators never yield null
                // elements.
                done = next == null;
            }
            return next != null;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            T value = next;
            next = null;
            return value;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
