/*
 * Declares the CONNECTOR error codes 1 to 7 as constants. On deserialization, the ErrorCode
 * registry maps codes back to these constants by category and number.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category CONNECTOR.
 */
public final class ConnectorError extends ErrorCode {

    private static final long serialVersionUID = 3878722137554L;

    private static final String CATEGORY = "CONNECTOR";

    public static final ConnectorError ALREADY_CRAWLING = new ConnectorError(1);
    public static final ConnectorError CONFIGURATION_WARNING = new ConnectorError(2);
    public static final ConnectorError CONNECTOR_DOES_NOT_EXIST = new ConnectorError(3);
    public static final ConnectorError CRAWL_FAILED_TO_START = new ConnectorError(4);
    public static final ConnectorError CRAWL_STOPPED = new ConnectorError(5);
    public static final ConnectorError START_REQUESTED_ON_INVALID_NODE = new ConnectorError(6);
    /**
     * Holds the highest number, 7. A new code appended after it would take 8 without shifting any
     * existing one.
     */
    public static final ConnectorError UNKNOWN_CONNECTOR_ERROR = new ConnectorError(7);

    private ConnectorError(long code) {
        super(CATEGORY, code);
    }
}
