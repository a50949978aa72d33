/*
 * Declares the RELEVANCY error codes 1 to 5 as constants registered by category and number.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category RELEVANCY.
 */
public final class RelevancyError extends ErrorCode {

    private static final long serialVersionUID = 23612907911184L;

    private static final String CATEGORY = "RELEVANCY";

    /**
     * CONFIGURATION_ERROR recurs in other categories. This one is RELEVANCY-1 and equals only
     * codes of this class with that number.
     */
    public static final RelevancyError CONFIGURATION_ERROR = new RelevancyError(1);
    public static final RelevancyError DELETE_MODEL_FAILED = new RelevancyError(2);
    public static final RelevancyError PUBLISH_MODEL_FAILED = new RelevancyError(3);
    public static final RelevancyError SIGNAL_ERROR = new RelevancyError(4);
    public static final RelevancyError TRAINING_FAILED = new RelevancyError(5);

    private RelevancyError(long code) {
        super(CATEGORY, code);
    }
}
