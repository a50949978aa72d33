package com.bradato.util.stream;

import java.io.IOException;
import java.io.InputStream;

import com.bradato.sdk.client.InputStreamBuilder;

/**
 * Hands out a stream that can be read only once: the first call gives the stream, a second call
 * fails.
 */
public class NonRestartableInputStreamBuilder implements InputStreamBuilder {

    private InputStream in;

    /**
     * A null stream makes the first call fail as well.
     */
    public NonRestartableInputStreamBuilder(InputStream in) {
        this.in = in;
    }

    /**
     * @throws IOException if the stream was handed out already
     */
    @Override
    public synchronized InputStream createInputStream() throws IOException {
        if (in == null) {
            throw new IOException("The stream can be read only once and was handed out already");
        }
        InputStream res = in;
        in = null;
        return res;
    }
}
