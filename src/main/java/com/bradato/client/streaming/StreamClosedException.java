package com.bradato.client.streaming;

import java.io.IOException;

/**
 * The other side closed a streamed response while it was being written or read.
 */
public class StreamClosedException extends IOException {

    /**
     * Kept fixed so serialized exceptions stay readable when the class changes.
     */
    private static final long serialVersionUID = -3377446521826745126L;

    public StreamClosedException(String message) {
        super(message);
    }
}
