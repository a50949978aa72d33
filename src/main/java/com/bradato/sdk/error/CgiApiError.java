/*
 * Declares the CGI_API error codes as fixed constants. The ErrorCode constructor registers each
 * one, so a deserialized copy resolves back to the same instance.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category CGI_API.
 */
public final class CgiApiError extends ErrorCode {

    private static final long serialVersionUID = 20632970638923L;

    private static final String CATEGORY = "CGI_API";

    public static final CgiApiError CGI_API_INVALID_PARAMETER = new CgiApiError(1);
    public static final CgiApiError MISSING_REQUIRED_PARAMETER = new CgiApiError(2);

    private CgiApiError(long code) {
        super(CATEGORY, code);
    }
}
