package com.bradato.sdk.ingest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks the index to merge its segments.
 */
public class Optimize extends IndexMessage {

    /**
     * Kept fixed so that serialized messages still read back after the class changes.
     */
    private static final long serialVersionUID = -2079150244758659312L;

    public enum OptimizeMode {
        /** Merges the index down to few segments. */
        OPTIMIZE,
        /** Rewrites segments written by older versions. */
        UPGRADE,
        /** Merges away deleted documents. */
        MERGE_DELETES
    }

    public enum BackgroundMode {
        /** As the zone is configured. */
        DEFAULT,
        /** Waits for the merge. */
        FOREGROUND,
        /** Does not wait for the merge. */
        BACKGROUND
    }

    private OptimizeMode mode = OptimizeMode.OPTIMIZE;
    private BackgroundMode backgroundMode = BackgroundMode.DEFAULT;
    /** Whether to commit around the merge. */
    private boolean commit = true;
    /**
     * Null stands for every zone. An empty list is not null, so it names no zone at all.
     */
    private ArrayList<String> zones;

    public OptimizeMode getMode() {
        return mode;
    }

    public void setMode(OptimizeMode mode) {
        this.mode = mode;
    }

    public BackgroundMode getBackgroundMode() {
        return backgroundMode;
    }

    public void setBackgroundMode(BackgroundMode backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    /**
     * @return the zones to optimize, or null for all zones
     */
    public List<String> getZones() {
        return zones;
    }

    public void setZones(String... zones) {
        // The array is copied, so later changes to the caller's array do not change the message.
        this.zones = zones == null ? null : new ArrayList<String>(Arrays.asList(zones));
    }

    @Override
    public String toMessageString() {
        // Null zones print as "*". An empty list prints as "[]".
        return super.toMessageString() + "[mode=" + mode + ", background=" + backgroundMode + ", commit=" + commit
                + ", zones=" + (zones == null ? "*" : zones) + "]";
    }
}
