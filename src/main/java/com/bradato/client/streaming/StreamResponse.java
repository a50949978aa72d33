package com.bradato.client.streaming;

import com.bradato.sdk.esb.AbstractPlatformMessage;

import java.net.URI;

/**
 * The answer to a query request that asks for a streamed response: where the client connects to
 * read the stream, and the id of the stream.
 */
public class StreamResponse extends AbstractPlatformMessage {

    private static final long serialVersionUID = 4522017430567018937L;

    private String guid;
    /**
     * null until set, which toMessageString then prints as "null".
     */
    private URI connectUri;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /** @return the URI the client opens to read the stream */
    public URI getConnectUri() {
        return connectUri;
    }

    public void setConnectUri(URI connectUri) {
        this.connectUri = connectUri;
    }

    @Override
    public String toMessageString() {
        // Adds the stream id and connect URI to the base text, so a logged answer shows where the
        // client must connect.
        return super.toMessageString() + ": stream " + guid + " at " + connectUri;
    }
}
