/*
 * Declares the INDEX_PROCESS error codes 1 to 5 as registered constants that deserialized copies
 * resolve to.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category INDEX_PROCESS.
 */
public final class IndexProcessError extends ErrorCode {

    private static final long serialVersionUID = 17157029890072L;

    private static final String CATEGORY = "INDEX_PROCESS";

    public static final IndexProcessError INVALID_PARAMETER = new IndexProcessError(1);
    public static final IndexProcessError MISSING_INDEX = new IndexProcessError(2);
    public static final IndexProcessError SHUTDOWN_ERROR = new IndexProcessError(3);
    public static final IndexProcessError STARTUP_FAILED = new IndexProcessError(4);
    /**
     * Shares its name with HADOOP_CHECKER's UNKNOWN_ERROR, but is keyed INDEX_PROCESS-5 and has
     * its own class, so the two never compare equal.
     */
    public static final IndexProcessError UNKNOWN_ERROR = new IndexProcessError(5);

    private IndexProcessError(long code) {
        super(CATEGORY, code);
    }
}
