package com.bradato.sdk.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the stream of some content; builders that can, open a new stream on each call.
 */
public interface InputStreamBuilder {

    /**
     * Each call hands the caller a stream to read and close.
     */
    InputStream createInputStream() throws IOException;
}
