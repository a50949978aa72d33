/*
 * Declares the STORE error codes 1 to 6 as registered constants, printed as STORE-number.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category STORE.
 */
public final class StoreError extends ErrorCode {

    private static final long serialVersionUID = 14463601040017L;

    private static final String CATEGORY = "STORE";

    public static final StoreError ALLOW_SNAPSHOT_ERROR = new StoreError(1);
    public static final StoreError AUDIT_SUMMARY_SYNC_ERROR = new StoreError(2);
    public static final StoreError EXPORT_SNAPSHOT_ERROR = new StoreError(3);
    public static final StoreError IMPORT_SNAPSHOT_ERROR = new StoreError(4);
    /**
     * READ_ERROR is STORE-5; a deserialized STORE-5 resolves to this instance rather than staying
     * a separate object.
     */
    public static final StoreError READ_ERROR = new StoreError(5);
    public static final StoreError RESTORE_SNAPSHOT_ERROR = new StoreError(6);

    private StoreError(long code) {
        super(CATEGORY, code);
    }
}
