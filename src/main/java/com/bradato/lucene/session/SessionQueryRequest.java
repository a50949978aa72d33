package com.bradato.lucene.session;

import com.bradato.client.streaming.StreamMode;
import com.bradato.client.streaming.StreamRequestInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents the header information being passed by the service to the engine.  This 
 * is sent as the first part of the request from the service to the engine.
 */
public class SessionQueryRequest implements SessionMessage {

    private StreamRequestInfo stream;

    /**
     * -1 until it is set or read from the wire.
     */
    private long timestamp = -1;
    
    public SessionQueryRequest() {
    }

    /**
     * Gets the stream configuration, or null if this is not a streaming request.
     */
    public StreamRequestInfo getStreamRequest() {
        return this.stream;
    }

    /**
     * Sets the stream configuration; null if this is not a streaming request.
     */
    public void setStreamRequest(StreamRequestInfo value) {
        this.stream = value;
    }

    /**
     * Gets the session timestamp.
     */
    public long getTimeStamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp of the session.
     */
    public void setTimeStamp(long value) {
        this.timestamp = value;
    }

    @Override
    public FrameType getFrameId() {
        return FrameType.SESSION_QUERY_REQUEST;
    }

    @Override
    public void readExternal(DataInput input) throws IOException {
        // Wire order is the timestamp, a presence flag, then the stream fields. This must match
        // writeExternal.
        timestamp = input.readLong();
        
        boolean s = input.readBoolean();
        if (s) {
            stream = new StreamRequestInfo();
            stream.setStreamFacets(input.readBoolean());
            // Only FULL and NONE survive the trip. Any mode other than NONE is read back as FULL.
            stream.setDocumentMode(input.readBoolean() ? StreamMode.FULL : StreamMode.NONE);
            stream.setKeepAliveFrequency(input.readLong());
            stream.setBufferSize(input.readInt());
        } else {
            stream = null;
        }
    }

    @Override
    public void writeExternal(DataOutput output) throws IOException {
        output.writeLong(timestamp);
        
        if (stream != null) {
            output.writeBoolean(true);
            output.writeBoolean(stream.isStreamFacets());
            output.writeBoolean(stream.getDocumentMode() != StreamMode.NONE);
            // Written from the ping frequency getter, and read back into the keep alive frequency
            // setter.
            output.writeLong(stream.getKeepAlivePingFrequency());
            output.writeInt(stream.getBufferSize());
        } else {
            output.writeBoolean(false);
        }
    }
}
