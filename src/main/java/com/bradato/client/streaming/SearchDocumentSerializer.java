/*
 * Both directions go through the streaming object serializer; reading adds a type check, so
 * callers get a SearchDocument or an IOException, never another object.
 */
package com.bradato.client.streaming;

import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes search documents on a stream and reads them back (see {@link ObjectOutputSerializer}).
 */
public class SearchDocumentSerializer {

    private final StreamingObjectSerializer serializer = ObjectOutputSerializer.getInstance();

    public void write(OutputStream out, SearchDocument doc) throws IOException {
        serializer.serialize(doc, out);
    }

    public SearchDocument read(InputStream in) throws IOException {
        Object o = serializer.deserialize(in);
        // A null read fails here too, since instanceof is false for null, and the message then
        // names null instead of a class.
        if (!(o instanceof SearchDocument)) {
            throw new IOException("Expected a search document, read " + (o == null ? "null" : o.getClass().getName()));
        }
        return (SearchDocument) o;
    }
}
