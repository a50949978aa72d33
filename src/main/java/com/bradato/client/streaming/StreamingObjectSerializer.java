package com.bradato.client.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the objects of a streamed response (documents, facets, buckets, responses, exceptions)
 * one after the other on a stream, each readable on its own.
 */
public interface StreamingObjectSerializer {

    /**
     * Writes one object so that deserialize on the same stream reads exactly it back.
     */
    void serialize(Object value, OutputStream out) throws IOException;

    /**
     * @throws java.io.EOFException if the stream ends before an object
     */
    Object deserialize(InputStream in) throws IOException;
}
