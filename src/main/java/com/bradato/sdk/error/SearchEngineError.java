/*
 * Declares the SEARCH_ENGINE error codes, numbered 1 to 25 in declaration order. The ErrorCode
 * constructor registers each under its SEARCH_ENGINE-number key. readResolve uses that key to hand
 * back these constants after deserialization, so == comparisons against them hold.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category SEARCH_ENGINE.
 */
public final class SearchEngineError extends ErrorCode {

    /**
     * Fixed stream identifier; keeping it lets earlier serialized search-engine codes load.
     */
    private static final long serialVersionUID = 24545836914963L;

    /**
     * The shared prefix of every key and printed form, for example SEARCH_ENGINE-20 for
     * SEARCH_TIMEOUT.
     */
    private static final String CATEGORY = "SEARCH_ENGINE";

    /**
     * Numbers must stay unique. The registry keeps the first constant for a key, so with a
     * duplicate number, deserialized codes would resolve to the earlier constant.
     */
    public static final SearchEngineError ACCESS_CONTROL_ERROR = new SearchEngineError(1);
    public static final SearchEngineError AUTO_WARM_ERROR = new SearchEngineError(2);
    public static final SearchEngineError BRADATO_SEARCHER_REQUIRED = new SearchEngineError(3);
    public static final SearchEngineError ENGINE_ERROR = new SearchEngineError(4);
    public static final SearchEngineError ENGINE_OFFLINE = new SearchEngineError(5);
    public static final SearchEngineError EQUIJOIN_ERROR = new SearchEngineError(6);
    public static final SearchEngineError FACET_ERROR = new SearchEngineError(7);
    public static final SearchEngineError FACET_WARNING = new SearchEngineError(8);
    public static final SearchEngineError FIELD_CACHE_ERROR = new SearchEngineError(9);
    public static final SearchEngineError FIELD_UNSUPPORTED = new SearchEngineError(10);
    public static final SearchEngineError FILTER_ERROR = new SearchEngineError(11);
    public static final SearchEngineError HIGHLIGHTING_ERROR = new SearchEngineError(12);
    public static final SearchEngineError INVALID_GENERATION_ERROR = new SearchEngineError(13);
    public static final SearchEngineError INVALID_JOIN_KEY = new SearchEngineError(14);
    public static final SearchEngineError PROTOCOL_ERROR = new SearchEngineError(15);
    public static final SearchEngineError QUERY_LIMIT_EXCEEDED = new SearchEngineError(16);
    public static final SearchEngineError RENEW_LEASE_ERROR = new SearchEngineError(17);
    public static final SearchEngineError RETRIEVE_ERROR = new SearchEngineError(18);
    public static final SearchEngineError SEARCH_ERROR = new SearchEngineError(19);
    public static final SearchEngineError SEARCH_TIMEOUT = new SearchEngineError(20);
    public static final SearchEngineError TEMP_FILE_ERROR = new SearchEngineError(21);
    public static final SearchEngineError UNSUPPORTED_FIELD_BOOST = new SearchEngineError(22);
    public static final SearchEngineError UNSUPPORTED_FIELD_EXPRESSION = new SearchEngineError(23);
    public static final SearchEngineError UNSUPPORTED_QUERY = new SearchEngineError(24);
    /**
     * The last assigned number is 25; appending new codes from 26 leaves existing codes unchanged.
     */
    public static final SearchEngineError UNSUPPORTED_SORT = new SearchEngineError(25);

    /**
     * Private, so callers pick only from the constants above.
     */
    private SearchEngineError(long code) {
        super(CATEGORY, code);
    }
}
