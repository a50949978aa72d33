/*
 * Declares the SEARCH_WORKFLOW error codes 1 and 2 as constants. The ErrorCode registry maps
 * deserialized copies back to them by category and number.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category SEARCH_WORKFLOW.
 */
public final class SearchWorkflowError extends ErrorCode {

    private static final long serialVersionUID = 12328610915598L;

    private static final String CATEGORY = "SEARCH_WORKFLOW";

    public static final SearchWorkflowError STREAMING_NOT_SUPPORTED = new SearchWorkflowError(1);
    public static final SearchWorkflowError SUB_QUERY_FAILED = new SearchWorkflowError(2);

    private SearchWorkflowError(long code) {
        super(CATEGORY, code);
    }
}
