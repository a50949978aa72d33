/*
 * Holds the port and session id sent in a CLAUSE_CONNECTION frame, and can encode them into a
 * buffer.
 */
package com.bradato.lucene.session;

import java.nio.ByteBuffer;

public final class SessionConnection {
    public static final int MESSAGE_SIZE = 8;

    private final int port;
    private final int sessionId;

    public SessionConnection(int port, int sessionId) {
        this.port = port;
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getPort() {
        return port;
    }

    public boolean put(ByteBuffer buffer) {
        // The message takes 9 bytes: one frame byte plus two ints. The strict comparison requires
        // remaining ≥ 9, e.g. 9 free writes it and 8 free writes nothing and returns false.
        if (MESSAGE_SIZE < buffer.remaining()) {
            buffer.put((byte) FrameType.CLAUSE_CONNECTION.ordinal());
            buffer.putInt(this.port);
            buffer.putInt(this.sessionId);
            return true;
        } else {
            return false;
        }
    }
}
