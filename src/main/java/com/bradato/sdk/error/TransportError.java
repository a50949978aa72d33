/*
 * Declares the TRANSPORT error codes 1 to 7. Each constant registers under its TRANSPORT-number
 * key, so deserialized copies resolve to it.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category TRANSPORT.
 */
public final class TransportError extends ErrorCode {

    private static final long serialVersionUID = 27841073749406L;

    private static final String CATEGORY = "TRANSPORT";

    public static final TransportError DANGEROUS_ENDPOINT_CONFIGURATION = new TransportError(1);
    public static final TransportError ENDPOINT_DOES_NOT_EXIST = new TransportError(2);
    public static final TransportError LIFECYCLE_START_ERROR = new TransportError(3);
    public static final TransportError LIFECYCLE_STOP_ERROR = new TransportError(4);
    public static final TransportError RECEIVE_ERROR = new TransportError(5);
    public static final TransportError SEND_DURING_SHUTDOWN_ERROR = new TransportError(6);
    /**
     * Example: SEND_ERROR is TRANSPORT-7. New codes would be appended from 8 so that existing
     * numbers keep their meaning.
     */
    public static final TransportError SEND_ERROR = new TransportError(7);

    private TransportError(long code) {
        super(CATEGORY, code);
    }
}
