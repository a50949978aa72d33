package com.bradato.admin.api;

import java.io.Serializable;

/**
 * A snapshot of an index.
 */
public class IndexSnapshotStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Zero-length, so it can be shared by every caller.
     */
    public static final IndexSnapshotStatus[] EMPTY_ARRAY = new IndexSnapshotStatus[0];

    private String name;
    /**
     * Stays 0 until set, which reads as the start of the epoch.
     */
    private long timestamp;
    private String uri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** when the snapshot was taken, in milliseconds since the epoch */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** @return where the snapshot is kept */
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }


}
