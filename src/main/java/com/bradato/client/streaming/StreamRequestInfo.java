package com.bradato.client.streaming;

import com.bradato.sdk.esb.PlatformMessage;

import java.io.Serializable;

/**
 * How a query's response is to be streamed: which documents part, whether the facets are
 * streamed, over SSL or not, how often the stream is kept alive and how many documents an engine
 * buffers. A client asks for a streamed response by setting the <code>stream.*</code> properties
 * of its query request; {@link #messageContainsStreamRequest(PlatformMessage)} tells such a
 * request.
 */
public class StreamRequestInfo implements Serializable {

    /**
     * Kept fixed so serialized settings stay readable when the class changes.
     */
    private static final long serialVersionUID = -2410264437592307015L;

    /** Request property: the {@link StreamMode} of the documents. */
    public static final String PROP_DOCUMENT_MODE = "stream.documents";
    /** Request property: "true" to stream the facets. */
    public static final String PROP_FACETS = "stream.facets";
    /** Request property: "true" to read the stream over https. */
    public static final String PROP_SSL = "stream.ssl";
    /** Request property: milliseconds between keep-alive pings, 0 for none. */
    public static final String PROP_KEEP_ALIVE = "stream.keepAlive";
    /** Request property: how many documents an engine buffers. */
    public static final String PROP_BUFFER_SIZE = "stream.bufferSize";
    /** Request property: milliseconds the client has to connect to the stream after the answer. */
    public static final String PROP_CONNECT_TIMEOUT = "stream.connectTimeout";

    public static final long DEFAULT_KEEP_ALIVE = 15000L;

    public static final long DEFAULT_CONNECT_TIMEOUT = 30000L;

    private StreamMode documentMode = StreamMode.FULL;
    private boolean streamFacets = true;
    private boolean ssl = false;
    private long keepAliveFrequency = DEFAULT_KEEP_ALIVE;
    /**
     * 0 leaves the document count to the engine's own default.
     */
    private int bufferSize = 0;
    private long connectTimeout = DEFAULT_CONNECT_TIMEOUT;

    /** Streams full documents and facets, keeping alive every 15 seconds; the client connects within 30. */
    public StreamRequestInfo() {
    }

    /** The settings given by the <code>stream.*</code> properties of a request. */
    public StreamRequestInfo(PlatformMessage request) {
        Object mode = request.getProperty(PROP_DOCUMENT_MODE);
        if (mode instanceof StreamMode) {
            documentMode = (StreamMode) mode;
        } else if (mode != null) {
            // Any other value is matched by name after trimming and upper-casing; an unknown name
            // throws IllegalArgumentException from this constructor.
            documentMode = StreamMode.valueOf(mode.toString().trim().toUpperCase());
        }
        // An absent property keeps the field default; any text other than "true", in any case,
        // reads as false.
        streamFacets = bool(request.getProperty(PROP_FACETS), streamFacets);
        ssl = bool(request.getProperty(PROP_SSL), ssl);
        Object keepAlive = request.getProperty(PROP_KEEP_ALIVE);
        if (keepAlive != null) {
            // A value that is not a whole number throws NumberFormatException from this
            // constructor, as do the two below.
            keepAliveFrequency = Long.parseLong(keepAlive.toString().trim());
        }
        Object buffer = request.getProperty(PROP_BUFFER_SIZE);
        if (buffer != null) {
            bufferSize = Integer.parseInt(buffer.toString().trim());
        }
        Object connect = request.getProperty(PROP_CONNECT_TIMEOUT);
        if (connect != null) {
            connectTimeout = Long.parseLong(connect.toString().trim());
        }
    }

    /** @return true if the message asks for a streamed response */
    public static boolean messageContainsStreamRequest(PlatformMessage msg) {
        // Only the mode and facets properties mark a stream request; the other stream.* properties
        // alone do not.
        return msg != null && (msg.getProperty(PROP_DOCUMENT_MODE) != null || msg.getProperty(PROP_FACETS) != null);
    }

    private static boolean bool(Object value, boolean defaultValue) {
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
    }

    public StreamMode getDocumentMode() {
        return documentMode;
    }

    public void setDocumentMode(StreamMode documentMode) {
        // null means no documents at all, not the default FULL.
        this.documentMode = documentMode == null ? StreamMode.NONE : documentMode;
    }

    /** @return true if whole documents are streamed */
    public boolean isStreamDocuments() {
        // With NONE both this and isStreamDocumentIds are false, so no document part is opened.
        return documentMode == StreamMode.FULL;
    }

    /** @return true if only the ids of the documents are streamed */
    public boolean isStreamDocumentIds() {
        return documentMode == StreamMode.ID;
    }

    public boolean isStreamFacets() {
        return streamFacets;
    }

    public void setStreamFacets(boolean streamFacets) {
        this.streamFacets = streamFacets;
    }

    public boolean isSSL() {
        return ssl;
    }

    /** @return the milliseconds between keep-alive pings, 0 or less for none */
    public long getKeepAlivePingFrequency() {
        return keepAliveFrequency;
    }

    public void setKeepAliveFrequency(long keepAliveFrequency) {
        this.keepAliveFrequency = keepAliveFrequency;
    }

    /** @return how many documents an engine buffers, below 1 for its default */
    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /** @return the milliseconds the client has to connect to the stream once answered */
    public long getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public String toString() {
        // The connect timeout is left out of this text.
        return String.format("stream[documents=%s, facets=%b, ssl=%b, keepAlive=%d, buffer=%d]", documentMode, streamFacets, ssl,
                keepAliveFrequency, bufferSize);
    }
}
