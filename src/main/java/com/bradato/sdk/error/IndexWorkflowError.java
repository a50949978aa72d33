/*
 * Declares the INDEX_WORKFLOW error codes 1 to 6 as constants. ErrorCode's registry lets callers
 * compare even deserialized codes to them with ==.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category INDEX_WORKFLOW.
 */
public final class IndexWorkflowError extends ErrorCode {

    private static final long serialVersionUID = 14086860261264L;

    private static final String CATEGORY = "INDEX_WORKFLOW";

    /**
     * Example: DOCUMENT_ERROR prints as INDEX_WORKFLOW-1, and its hashCode is the category
     * string's hash times 31, plus 1.
     */
    public static final IndexWorkflowError DOCUMENT_ERROR = new IndexWorkflowError(1);
    public static final IndexWorkflowError DOCUMENT_ROUTING_ERROR = new IndexWorkflowError(2);
    public static final IndexWorkflowError IGNORED_MESSAGE = new IndexWorkflowError(3);
    public static final IndexWorkflowError INVALID_BRANCH = new IndexWorkflowError(4);
    public static final IndexWorkflowError NO_MATCHING_ROUTING_FILTER = new IndexWorkflowError(5);
    public static final IndexWorkflowError TOO_MANY_BRANCHES = new IndexWorkflowError(6);

    private IndexWorkflowError(long code) {
        super(CATEGORY, code);
    }
}
