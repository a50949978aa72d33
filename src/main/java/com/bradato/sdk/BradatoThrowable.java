package com.bradato.sdk;

import com.bradato.sdk.error.ErrorCode;

/**
 * Implemented by the platform's exceptions, which carry the error code of what went wrong.
 */
public interface BradatoThrowable {

    /** @return the error code; null when the exception was made without one */
    ErrorCode getErrorCode();

    /** @return the message as formatted from the arguments, without the error code */
    String getOriginalMessage();
}
