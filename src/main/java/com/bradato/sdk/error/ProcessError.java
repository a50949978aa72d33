/*
 * Declares PROCESS's only error code, PROCESS-1, as a registered constant that deserialized copies
 * resolve to.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category PROCESS.
 */
public final class ProcessError extends ErrorCode {

    private static final long serialVersionUID = 7291619846190L;

    private static final String CATEGORY = "PROCESS";

    public static final ProcessError PROCESS_PROBLEM = new ProcessError(1);

    private ProcessError(long code) {
        super(CATEGORY, code);
    }
}
