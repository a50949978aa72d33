/*
 * Declares the INDEX_ENGINE error codes, numbered 1 to 36 in declaration order. Each constructor
 * call passes CATEGORY and the number to ErrorCode, which records the instance in its shared
 * registry. readResolve then maps any deserialized INDEX_ENGINE code back to the matching constant
 * here, and equals and hashCode work from the same category and number.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category INDEX_ENGINE.
 */
public final class IndexEngineError extends ErrorCode {

    /**
     * Identifies this class's serialized form; keeping it fixed lets codes written earlier still
     * be read.
     */
    private static final long serialVersionUID = 10895155767625L;

    /**
     * Combined with each number into keys such as INDEX_ENGINE-14 for FATAL_ERROR; the key serves
     * both for registry lookup and for toString.
     */
    private static final String CATEGORY = "INDEX_ENGINE";

    /**
     * Serialized streams and printed strings carry these numbers, so reordering or renumbering the
     * lines makes stored codes resolve to different constants.
     */
    public static final IndexEngineError ADD_FAILED = new IndexEngineError(1);
    public static final IndexEngineError AUDIT_ERROR = new IndexEngineError(2);
    public static final IndexEngineError BULK_UPDATE_ERROR = new IndexEngineError(3);
    public static final IndexEngineError CHECK_FAILED = new IndexEngineError(4);
    public static final IndexEngineError CLEAR_FAILED = new IndexEngineError(5);
    public static final IndexEngineError CLOSE_FAILED = new IndexEngineError(6);
    public static final IndexEngineError COMMIT_FAILED = new IndexEngineError(7);
    public static final IndexEngineError CORRUPT_INDEX = new IndexEngineError(8);
    public static final IndexEngineError CREATING_INDEX = new IndexEngineError(9);
    public static final IndexEngineError DELETE_BY_QUERY_FAILED = new IndexEngineError(10);
    public static final IndexEngineError DELETE_FAILED = new IndexEngineError(11);
    public static final IndexEngineError DELETE_UNUSED_FILES_ERROR = new IndexEngineError(12);
    public static final IndexEngineError EVENT_HANDLER_ERROR = new IndexEngineError(13);
    public static final IndexEngineError FATAL_ERROR = new IndexEngineError(14);
    public static final IndexEngineError ILLEGAL_DOCUMENT_ID = new IndexEngineError(15);
    public static final IndexEngineError INDEXING_FAILED = new IndexEngineError(16);
    public static final IndexEngineError LEASE_EXPIRATION_ERROR = new IndexEngineError(17);
    public static final IndexEngineError LOCK_ERROR = new IndexEngineError(18);
    public static final IndexEngineError LOG_PROCESS_ERROR = new IndexEngineError(19);
    public static final IndexEngineError LOG_READ_ERROR = new IndexEngineError(20);
    public static final IndexEngineError LOG_WRITE_ERROR = new IndexEngineError(21);
    public static final IndexEngineError MERGE_ERROR = new IndexEngineError(22);
    public static final IndexEngineError MISSING_END_ELEMENT = new IndexEngineError(23);
    public static final IndexEngineError MISSING_START_ELEMENT = new IndexEngineError(24);
    public static final IndexEngineError NOT_OPEN = new IndexEngineError(25);
    public static final IndexEngineError NOT_RECEIVING = new IndexEngineError(26);
    public static final IndexEngineError NOT_SUPPORTED = new IndexEngineError(27);
    public static final IndexEngineError OFFLINE_ERROR = new IndexEngineError(28);
    public static final IndexEngineError OPEN_FAILED = new IndexEngineError(29);
    public static final IndexEngineError OPTIMIZE_FAILED = new IndexEngineError(30);
    public static final IndexEngineError PROFILER_ERROR = new IndexEngineError(31);
    public static final IndexEngineError REPAIR_INDEX = new IndexEngineError(32);
    public static final IndexEngineError SHUTDOWN_HOOK_ERROR = new IndexEngineError(33);
    public static final IndexEngineError SINGLE_VALUE_ERROR = new IndexEngineError(34);
    public static final IndexEngineError STORAGE_ERROR = new IndexEngineError(35);
    /**
     * New codes belong after this one, starting at 37, so existing numbers stay put. Reusing a
     * taken number would leave the registry pointing at the earlier constant.
     */
    public static final IndexEngineError ZONE_ROUTING_ERROR = new IndexEngineError(36);

    /**
     * The private constructor keeps this category closed to the constants listed above.
     */
    private IndexEngineError(long code) {
        super(CATEGORY, code);
    }
}
