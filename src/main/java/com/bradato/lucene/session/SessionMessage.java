package com.bradato.lucene.session;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Messages sent between engine and service as part of the session protocol.
 */
public interface SessionMessage {
    /**
     * Identifies the frame that precedes this message on the channel.
     */
    public FrameType getFrameId();
    
    public void readExternal(DataInput input) throws IOException;
    
    /**
     * writeExternal must produce exactly the bytes that readExternal consumes.
     */
    public void writeExternal(DataOutput output) throws IOException;
}
