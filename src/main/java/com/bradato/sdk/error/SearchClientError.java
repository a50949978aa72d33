/*
 * Declares the SEARCH_CLIENT error codes, SEARCH_FAILED as SEARCH_CLIENT-1 and
 * STREAM_NOT_AVAILABLE as SEARCH_CLIENT-2. Both are registered constants that deserialized copies
 * resolve to.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category SEARCH_CLIENT.
 */
public final class SearchClientError extends ErrorCode {

    private static final long serialVersionUID = 452220917310L;

    private static final String CATEGORY = "SEARCH_CLIENT";

    public static final SearchClientError SEARCH_FAILED = new SearchClientError(1);
    public static final SearchClientError STREAM_NOT_AVAILABLE = new SearchClientError(2);

    private SearchClientError(long code) {
        super(CATEGORY, code);
    }
}
