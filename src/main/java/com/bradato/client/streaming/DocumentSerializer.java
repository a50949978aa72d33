package com.bradato.client.streaming;

import com.bradato.sdk.ingest.IngestDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes ingest documents on a stream and reads them back, each on its own so that other data
 * may follow (see {@link ObjectOutputSerializer}).
 */
public class DocumentSerializer {

    /**
     * The shared instance writes a length-prefixed frame per document, so several documents or
     * other objects may follow on one stream.
     */
    private final StreamingObjectSerializer serializer = ObjectOutputSerializer.getInstance();

    public void writeIngestDocument(OutputStream out, IngestDocument doc) throws IOException {
        serializer.serialize(doc, out);
    }

    public IngestDocument readIngestDocument(InputStream in) throws IOException {
        Object o = serializer.deserialize(in);
        // instanceof is false for null, so a serialized null is refused as well; this method never
        // returns null.
        if (!(o instanceof IngestDocument)) {
            throw new IOException("Expected an ingest document, read " + (o == null ? "null" : o.getClass().getName()));
        }
        return (IngestDocument) o;
    }
}
