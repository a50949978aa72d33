package com.bradato.sdk.ingest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks the index to make the documents received so far searchable and durable.
 */
public class Commit extends IndexMessage {

    private static final long serialVersionUID = 3112592312432004102L;

    public enum CommitMode {
        /** A full commit of every change. */
        COMMIT,
        /** Only refreshes the real-time fields, which are searchable without a full commit. */
        COMMIT_REAL_TIME_FIELDS
    }

    /**
     * Defaults to a full commit.
     */
    private CommitMode mode = CommitMode.COMMIT;
    /** The zones to commit; null for all. */
    private ArrayList<String> zones;

    public CommitMode getMode() {
        return mode;
    }

    public void setMode(CommitMode mode) {
        this.mode = mode;
    }

    /**
     * @return the zones to commit, or null for all zones
     */
    public List<String> getZones() {
        return zones;
    }

    public void setZones(String... zones) {
        // A null array means all zones; unlike BulkUpdate, duplicates and order are kept as given.
        this.zones = zones == null ? null : new ArrayList<String>(Arrays.asList(zones));
    }

    @Override
    public String toMessageString() {
        // All zones print as "*".
        return super.toMessageString() + "[mode=" + mode + ", zones=" + (zones == null ? "*" : zones) + "]";
    }
}
