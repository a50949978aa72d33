package com.bradato.sdk.esb;

/**
 * Outcome of processing a document or message, as recorded in processing results and audit
 * records.
 */
public enum ProcessingResultCode {
    /** Processed without trouble. */
    OK,
    /** Processed with a warning. */
    WARN,
    /** Processing failed. */
    FAIL,
    /** No component handled it. */
    NOT_HANDLED,
    /** Made and sent on by a component (or fed by a client). */
    CREATED,
    /** Reached the end of its workflows. */
    COMPLETED,
    /** Dropped on purpose. */
    DROP,
    /** Found lost: it will never complete. */
    LOST,
    /** Found again after it had been marked lost. */
    FOUND,
    /** Fed again after a loss. */
    REFEED
}
