/*
 * Declares the HADOOP_CHECKER error codes 1 to 8. Each constant registers under its
 * "HADOOP_CHECKER-number" key, so deserialized copies resolve to it.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category HADOOP_CHECKER.
 */
public final class HadoopCheckerError extends ErrorCode {

    private static final long serialVersionUID = 2515482735317L;

    private static final String CATEGORY = "HADOOP_CHECKER";

    public static final HadoopCheckerError ASSERTION_ERROR = new HadoopCheckerError(1);
    public static final HadoopCheckerError CLEANUP_ERROR = new HadoopCheckerError(2);
    public static final HadoopCheckerError CONFIGURATION_ERROR = new HadoopCheckerError(3);
    public static final HadoopCheckerError CONNECTION_ERROR = new HadoopCheckerError(4);
    public static final HadoopCheckerError HBASE_MODIFICATION_ERROR = new HadoopCheckerError(5);
    public static final HadoopCheckerError IO_ERROR = new HadoopCheckerError(6);
    public static final HadoopCheckerError TABLE_EXISTS = new HadoopCheckerError(7);
    /**
     * Shares its name with UNKNOWN_ERROR among the index-process codes, but has a different class
     * and key (HADOOP_CHECKER-8 versus INDEX_PROCESS-5), so equals and == keep the two apart.
     */
    public static final HadoopCheckerError UNKNOWN_ERROR = new HadoopCheckerError(8);

    private HadoopCheckerError(long code) {
        super(CATEGORY, code);
    }
}
