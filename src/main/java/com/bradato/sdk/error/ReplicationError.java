/*
 * Declares the REPLICATION error codes 1 to 4. Each registers as REPLICATION-number, so
 * deserialized copies resolve to these constants; for example, REPLICATION_FAILED is
 * REPLICATION-4.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category REPLICATION.
 */
public final class ReplicationError extends ErrorCode {

    private static final long serialVersionUID = 20443828657822L;

    private static final String CATEGORY = "REPLICATION";

    public static final ReplicationError COMMIT_ERROR = new ReplicationError(1);
    public static final ReplicationError OPEN_ERROR = new ReplicationError(2);
    public static final ReplicationError REGISTER_ERROR = new ReplicationError(3);
    public static final ReplicationError REPLICATION_FAILED = new ReplicationError(4);

    private ReplicationError(long code) {
        super(CATEGORY, code);
    }
}
