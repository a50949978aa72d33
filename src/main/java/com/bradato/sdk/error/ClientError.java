/*
 * Declares CLIENT's single error code, CLIENT-1, as a constant that identity checks and
 * deserialization both resolve to.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category CLIENT.
 */
public final class ClientError extends ErrorCode {

    private static final long serialVersionUID = 19958754367350L;

    private static final String CATEGORY = "CLIENT";

    public static final ClientError FATAL_CLIENT_ERROR = new ClientError(1);

    private ClientError(long code) {
        super(CATEGORY, code);
    }
}
