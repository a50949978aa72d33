package com.bradato.sdk.ingest;

/**
 * Asks the index to take a snapshot of itself.
 */
public class Backup extends IndexMessage {

    private static final long serialVersionUID = 6133620722473569361L;

    /** The name of the snapshot; null lets the index choose one. */
    private String snapshotName;

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    @Override
    public String toMessageString() {
        // An unset name prints as "null".
        return super.toMessageString() + "[snapshot=" + snapshotName + "]";
    }
}
